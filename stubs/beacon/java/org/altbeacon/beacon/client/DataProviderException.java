/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README.
 */
package org.altbeacon.beacon.client;

public class DataProviderException extends Exception {
    public DataProviderException(String message) {
        super(message);
    }

    public DataProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
