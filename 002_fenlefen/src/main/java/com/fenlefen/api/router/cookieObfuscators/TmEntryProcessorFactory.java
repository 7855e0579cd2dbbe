package com.fenlefen.api.router.cookieObfuscators;

import java.util.function.UnaryOperator;

public final class TmEntryProcessorFactory {
    public static enum DataType {
        STREAM, GETDATA, GETINFO
    };

    /**
     * Slots follow the enum ordinals; instances keep only final fields, and each apply call builds
     * its own buffer and matcher.
     */
    private static final UnaryOperator<byte[]>[] obfuscators = new TmEntryCookieObfuscator[DataType.values().length];

    static {
        obfuscators[DataType.STREAM.ordinal()] = new GetStreamObfuscator();
        obfuscators[DataType.GETDATA.ordinal()] = new GetDataObfuscator();
        obfuscators[DataType.GETINFO.ordinal()] = new GetInfoObfuscator();
    }

    public static UnaryOperator<byte[]> getProcessor(DataType dataType) {
        return obfuscators[dataType.ordinal()];
    }
}
