/*
 * Adds a Client entity for each ClientInfo whose client ID is not stored yet, inside an
 * entity-store write transaction. Entities that already exist are left untouched, so this only
 * inserts and never updates their properties.
 */
package client.persistence;

import client.model.ClientInfo;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;

import annotation.NotNull;

public class ClientUpsertTransaction implements StoreTransactionalExecutable {
    @NotNull private final Set<ClientInfo> clients;

    public ClientUpsertTransaction(@NotNull Set<ClientInfo> clients) {
        this.clients = clients;
    }

    @Override
    public void execute(@NotNull StoreTransaction client) {
        for (ClientInfo info : clients) {
            // The query matches on the property value, and the loop below still compares each
            // hit's Client ID with equals before treating the client as present.
            EntityIterable entities = client.find("Client", "Client ID", info.getClientId());

            if (!entities.isEmpty()) {
                boolean found = false;

                for (Entity e : entities) {
                    Comparable<?> key = e.getProperty("Client ID");

                    if (info.getClientId().equals(key)) {
                        found = true;

                        break;
                    }
                }

                if (found) {
                    continue;
                }
            }

            // A null username or IP address is stored as an empty string, while the connection
            // flag, client ID and node are written as given.
            Entity e = client.newEntity("Client");

            e.setProperty("Connection Status", info.isConnected());
            e.setProperty("Client ID", info.getClientId());
            e.setProperty("Username", info.getUsername() != null ? info.getUsername() : "");
            e.setProperty("IP Address", info.getIpAddress() != null ? info.getIpAddress() : "");
            e.setProperty("Node", info.getNode());
        }
    }
}
