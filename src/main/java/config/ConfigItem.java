/*
 * Holds one immutable server connection profile: eighteen public final fields for address, port,
 * credentials, transport and security settings, plus a display name and a remark. The full
 * constructor rejects null strings and stores each value as given. The bitmask constructor swaps
 * chosen parameters for defaults, can mint a random id, and then delegates to the full one.
 * withIdAndName clones a profile under a new identity, while equals, hashCode and toString all
 * cover every field, so two profiles match only when every setting agrees.
 */
package config;

import java.util.UUID;
import kotlin.jvm.internal.Intrinsics;


public final class ConfigItem {
    public final String encryption;
    public final String fingerprint;
    public final String flow;
    public final String grpcServiceName;
    public final String id;
    public final boolean insecure;
    public final String name;
    public final String network;
    public final String path;
    public final String publicKey;
    public final String remark;
    public final String security;
    public final String serverAddress;
    /**
     * Stored as given with no range check, so zero, negative or oversized port numbers pass
     * through unchanged.
     */
    public final int serverPort;
    public final String shortId;
    public final String sni;
    public final String uuid;
    public final String host;

    public ConfigItem(String id, String name, String serverAddress, int serverPort, String uuid, String flow, String encryption, String network, String security, String sni, String fingerprint, String publicKey, String shortId, String path, String host, String grpcServiceName, boolean insecure, String remark) {
        // Every String argument must be non-null; each check throws, naming the parameter, before
        // any field is assigned. serverPort and insecure are primitives and need no check.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(serverAddress, "serverAddress");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(flow, "flow");
        Intrinsics.checkNotNullParameter(encryption, "encryption");
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(security, "security");
        Intrinsics.checkNotNullParameter(sni, "sni");
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        Intrinsics.checkNotNullParameter(publicKey, "publicKey");
        Intrinsics.checkNotNullParameter(shortId, "shortId");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(grpcServiceName, "grpcServiceName");
        Intrinsics.checkNotNullParameter(remark, "remark");
        this.id = id;
        this.name = name;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.uuid = uuid;
        this.flow = flow;
        this.encryption = encryption;
        this.network = network;
        this.security = security;
        this.sni = sni;
        this.fingerprint = fingerprint;
        this.publicKey = publicKey;
        this.shortId = shortId;
        this.path = path;
        this.host = host;
        this.grpcServiceName = grpcServiceName;
        this.insecure = insecure;
        this.remark = remark;
    }

    // Each set bit of defaults replaces the matching parameter with its default value.
    public ConfigItem(String id, String name, String serverAddress, int serverPort, String uuid, String flow, String encryption, String network, String security, String sni, String fingerprint, String publicKey, String shortId, String path, String host, String grpcServiceName, boolean insecure, String remark, int defaults) {
        // Bit values run in parameter order from 1 (id) up to 131072 (remark). For example,
        // defaults = 9 (1 + 8) gives a fresh random id and port 443 and keeps every other
        // argument. 262143, with all eighteen bits set, yields name "New Server", port 443,
        // encryption "none", network "tcp", security "tls", fingerprint "chrome", insecure false
        // and empty strings elsewhere. An argument whose bit is set may be null, since it is
        // replaced before the full constructor's null checks run.
        this(generateId(id, defaults), (defaults & 2) != 0 ? "New Server" : name, (defaults & 4) != 0 ? "" : serverAddress, (defaults & 8) != 0 ? 443 : serverPort, (defaults & 16) != 0 ? "" : uuid, (defaults & 32) != 0 ? "" : flow, (defaults & 64) != 0 ? "none" : encryption, (defaults & 128) != 0 ? "tcp" : network, (defaults & 256) != 0 ? "tls" : security, (defaults & 512) != 0 ? "" : sni, (defaults & 1024) != 0 ? "chrome" : fingerprint, (defaults & 2048) != 0 ? "" : publicKey, (defaults & 4096) != 0 ? "" : shortId, (defaults & 8192) != 0 ? "" : path, (defaults & 16384) != 0 ? "" : host, (32768 & defaults) != 0 ? "" : grpcServiceName, (65536 & defaults) != 0 ? false : insecure, (defaults & 131072) != 0 ? "" : remark);
    }

    private static String generateId(String id, int mask) {
        // Bit 1 of mask selects a new random UUID string. Otherwise id passes through unchanged
        // and still faces the full constructor's null check.
        if ((mask & 1) != 0) {
            return UUID.randomUUID().toString();
        }
        return id;
    }

    // Copies every setting of source under a new id and name.
    public static ConfigItem withIdAndName(ConfigItem source, String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        // source itself is not checked, so a null source fails on the first field read.
        return new ConfigItem(id, name, source.serverAddress, source.serverPort, source.uuid, source.flow, source.encryption, source.network, source.security, source.sni, source.fingerprint, source.publicKey, source.shortId, source.path, source.host, source.grpcServiceName, source.insecure, source.remark);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigItem)) {
            return false;
        }
        ConfigItem configItem = (ConfigItem) other;
        // Strings are compared with areEqual and port and insecure with !=, in constructor order.
        // Any mismatch, including id or name, makes the profiles unequal, so a withIdAndName copy
        // equals its source only when the new id and name match the old ones.
        if (!Intrinsics.areEqual(this.id, configItem.id) || !Intrinsics.areEqual(this.name, configItem.name) || !Intrinsics.areEqual(this.serverAddress, configItem.serverAddress) || this.serverPort != configItem.serverPort || !Intrinsics.areEqual(this.uuid, configItem.uuid) || !Intrinsics.areEqual(this.flow, configItem.flow) || !Intrinsics.areEqual(this.encryption, configItem.encryption) || !Intrinsics.areEqual(this.network, configItem.network) || !Intrinsics.areEqual(this.security, configItem.security) || !Intrinsics.areEqual(this.sni, configItem.sni) || !Intrinsics.areEqual(this.fingerprint, configItem.fingerprint) || !Intrinsics.areEqual(this.publicKey, configItem.publicKey) || !Intrinsics.areEqual(this.shortId, configItem.shortId) || !Intrinsics.areEqual(this.path, configItem.path) || !Intrinsics.areEqual(this.host, configItem.host) || !Intrinsics.areEqual(this.grpcServiceName, configItem.grpcServiceName) || this.insecure != configItem.insecure || !Intrinsics.areEqual(this.remark, configItem.remark)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equivalent to the usual 31-multiplier fold over all fields in constructor order:
        // serverPort contributes its own value, insecure contributes 1 or 0, and int overflow
        // simply wraps. It uses exactly the fields that equals compares, so equal profiles always
        // hash alike.
        return this.remark.hashCode() + (((this.insecure ? 1 : 0) + (((((((((((((Integer.hashCode(this.serverPort) + ((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.serverAddress.hashCode()) * 31) * 31 + this.uuid.hashCode()) * 31 + this.flow.hashCode()) * 31 + this.encryption.hashCode()) * 31 + this.network.hashCode()) * 31 + this.security.hashCode()) * 31 + this.sni.hashCode()) * 31 + this.fingerprint.hashCode()) * 31 + this.publicKey.hashCode()) * 31 + this.shortId.hashCode()) * 31 + this.path.hashCode()) * 31 + this.host.hashCode()) * 31 + this.grpcServiceName.hashCode()) * 31) * 31);
    }

    @Override
    public final String toString() {
        // Lists every field in constructor order. the last append adds remark and the closing
        // parenthesis.
        StringBuilder sbAppend = new StringBuilder("VlessConfig(id=").append(this.id).append(", name=").append(this.name).append(", serverAddress=").append(this.serverAddress).append(", serverPort=").append(this.serverPort).append(", uuid=").append(this.uuid).append(", flow=").append(this.flow).append(", encryption=").append(this.encryption).append(", network=").append(this.network).append(", security=").append(this.security).append(", sni=").append(this.sni).append(", fingerprint=").append(this.fingerprint).append(", publicKey=").append(this.publicKey).append(", shortId=").append(this.shortId).append(", path=").append(this.path).append(", host=").append(this.host).append(", grpcServiceName=").append(this.grpcServiceName).append(", insecure=").append(this.insecure).append(", remark=");
        // The text always begins with "VlessConfig(", whatever this class is named.
        return sbAppend.append(this.remark).append(")").toString();
    }
}
