/*
 * Declares one accessor through which implementers supply a Payload.
 */
package app.parcel;

import payload.Payload;

public interface ValueProvider {
    Payload getPayload();
}
