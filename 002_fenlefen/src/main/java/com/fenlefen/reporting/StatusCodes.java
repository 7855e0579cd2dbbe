/*
 * Defines the integer result codes shared by implementers of this interface. Zero means success,
 * each value from 1 to 15 names a distinct failure, and -1 marks a refresh in progress.
 */
package com.fenlefen.reporting;

public interface StatusCodes
{
    /**
     * Zero is the only success value, and every other code here is nonzero.
     */
    public static final int NoError                              = 0;
    public static final int InvalidCommandErr                    = 1;
    public static final int InvalidArgumentErr                   = 2;
    public static final int ErrorProcessingCommand               = 3;
    public static final int ReporterNotInitialized               = 4;
    public static final int GatewayNotRespondingErr              = 5;
    public static final int ErrorRegisteringOrModifyingReportingNode  = 6;
    public static final int IOErrorCommunicatingReporter_Gateway = 7;
    public static final int IOErrorCommunicatingReporter_Client  = 8;
    public static final int InitialContactWithGatewayRequiredErr = 9;
    public static final int NoDataInDbForThisGatewayErr          = 10;
    public static final int RTMNotEnabledInServer                = 11;
    public static final int MsgDetailsNotAvailable               = 12;
    public static final int InvalidUsernameOrPassword            = 13;

    /**
     * Metrics store failures come in two levels: 14 is ordinary and 15 is fatal.
     */
    public static final int MetricsStoreError                    = 14;
    public static final int MetricsStoreFatalError               = 15;

    /**
     * This is the only negative code, so a test for values above zero matches every failure and
     * skips this state.
     */
    public static final int Refreshing                           = -1;
}
