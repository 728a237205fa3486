/*
 * Client half of the join check, run during the configuration phase: it answers the server's hello
 * and mismatch payloads. Each handler passes JoinCheckClient the digest of the locally loaded
 * definitions, the received payload, a sender that replies over the same configuration connection,
 * and a sink that logs the report.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.block.impl.join.DefinitionDigest;
import de.seltavel.wover.block.impl.join.JoinCheckClient;
import de.seltavel.wover.block.impl.join.JoinCheckPayloads;
import de.seltavel.wover.block.impl.join.JoinCheckReport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;

@Environment(EnvType.CLIENT)
public class LibWoverBlockClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Registered as a global receiver, so it applies to every server connection's
        // configuration phase rather than to a single one.
        ClientConfigurationNetworking.registerGlobalReceiver(
                JoinCheckPayloads.Hello.TYPE,
                (hello, context) -> JoinCheckClient.onHello(
                        DefinitionDigest.loaded(),
                        hello,
                        context.responseSender()::sendPacket,
                        JoinCheckReport.Sink.LOG
                )
        );
        ClientConfigurationNetworking.registerGlobalReceiver(
                JoinCheckPayloads.Mismatch.TYPE,
                (mismatch, context) -> JoinCheckClient.onMismatch(
                        DefinitionDigest.loaded(),
                        mismatch,
                        context.responseSender()::sendPacket,
                        JoinCheckReport.Sink.LOG
                )
        );
    }
}
