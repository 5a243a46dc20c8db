package com.fuiou.pay.sdk;

/** Stand-in for the Fuiou pay SDK (com.fuiou.pay.sdk, not served by any registry): its environment type. */
public enum EnvType {
    PRO
}
