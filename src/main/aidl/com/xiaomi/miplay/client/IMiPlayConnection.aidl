package com.xiaomi.miplay.client;

interface IMiPlayConnection {
    int disconnect();
}
