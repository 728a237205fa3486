package de.seltavel.wover.core.api.template;

/**
 * A {@link Template} with its arguments. Two calls are equal when they call the same template with equal arguments.
 */
public record TemplateCall<A, R>(Template<A, R> template, A args) {
    /** Builds what the template makes from the arguments. */
    public R build() {
        return template.build(args);
    }

    /** The arguments, typed for {@code expected}, which must be this call's template. */
    @SuppressWarnings("unchecked")
    public <B> B argsOf(Template<B, ?> expected) {
        if (expected != template) throw new IllegalArgumentException(this + " is no call of " + expected);
        return (B) args;
    }

    @Override
    public String toString() {
        return "[" + template.id + " " + args + "]";
    }
}
