/*
 * Builds a three-byte Heart Rate Measurement: flags 1 (16-bit value), then bpm low and high bytes.
 */
package com.sydatix.pasolibre;

public final class HeartRatePacket {
    private HeartRatePacket() {
    }

    public static byte[] encode(int bpm) {
        if (bpm < 25 || bpm > 250) throw new IllegalArgumentException("Invalid heart rate");
        return new byte[]{1, (byte) (bpm & 255), (byte) ((bpm >> 8) & 255)};
    }
}
