/*
 * Keeps one process-wide pair of random identifiers built from UUIDs: a 16-character short id
 * fixed at construction, and a 32-character id built on first request or whenever regeneration is
 * asked for. getInstance creates the single instance lazily with double-checked locking on a
 * volatile field.
 */
package com.ralronia.aegis.core.device;

import java.util.Random;
import java.util.UUID;

/*
 * Generates a short client uuid and a 32 character random id
 * */
public final class ClientIdentity {

    private String randomId;
    private static volatile ClientIdentity instance;
    private final String shortUuid;

    private ClientIdentity() {
        shortUuid = generateShortUuid();
    }

    public static ClientIdentity getInstance() {
        if (instance == null) {
            synchronized (ClientIdentity.class) {
                if (instance == null) {
                    instance = new ClientIdentity();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the tail half of a fresh UUID string: 36 characters split at 18 leave 18 characters,
     * of which two are hyphens, so 16 hex digits remain.
     */
    private String generateShortUuid() {
        if (shortUuid != null) {
            return shortUuid;
        }
        String uuid = UUID.randomUUID().toString();
        int mid = uuid.length() / 2;
        String shortUuid = uuid.substring(mid);
        return shortUuid.replace("-", "");
    }

    public String getShortUuid() {
        return shortUuid;
    }

    /**
     * Builds the id on the first call, then returns the same value until generateRandomId is
     * called again.
     */
    public String getRandomId() {
        if (randomId != null) {
            return randomId;
        }
        generateRandomId();
        return randomId;
    }

    public void generateRandomId() {
        // A UUID with its hyphens stripped gives 32 hex characters; shorter input is padded with
        // random decimal digits and longer input is cut, so the stored id is always 32 characters.
        StringBuilder randomId = new StringBuilder(UUID.randomUUID().toString());
        StringBuilder id = new StringBuilder(randomId.toString().replace("-", ""));
        if (id.length() < 32) {
            while (id.length() < 32) {
                id.append(new Random().nextInt(10));
            }
        } else {
            id= new StringBuilder(id.substring(0, 32));
        }
        this.randomId = id.toString();
    }
}
