package com.garvefen.hp;

import java.io.IOException;
import java.net.URI;

import com.garvefen.hp.utils.SecurityUtils;
import com.google.gson.JsonObject;

import server.BackendServer;

/**
 * Starts the backend stand-in (stubs/server) for the tests that need it, on the port of the hp.backend.url setting
 * through which the app reaches its backend (the build reserves a free local port for it).
 */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer start() throws IOException {
        if (server == null) {
            BackendServer s = new BackendServer();
            s.start(URI.create(System.getProperty("hp.backend.url")).getPort());
            server = s;
        }
        return server;
    }

    /** An account that is already registered on the backend, as its register call leaves it. */
    public static void account(String phone, String pwd) throws IOException {
        BackendServer s = start();
        JsonObject user = new JsonObject();
        user.addProperty("userId", phone.substring(phone.length() - 6));
        user.addProperty("phone", phone);
        user.addProperty("vipType", 0);
        user.addProperty("_pwd", SecurityUtils.md5(pwd));
        user.addProperty("_secret", "secret" + phone);
        s.store().add("user", null, user);
    }
}
