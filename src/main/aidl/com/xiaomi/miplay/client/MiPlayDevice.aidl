package com.xiaomi.miplay.client;

parcelable MiPlayDevice;
