package com.sydatix.pasolibre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HeartRatePacketTest {
    @Test
    public void encodesSixteenBitValuesFrom25To250() {
        assertArrayEquals(new byte[]{1, (byte) 180, 0}, HeartRatePacket.encode(180));
        assertThrows(IllegalArgumentException.class, () -> HeartRatePacket.encode(24));
        assertThrows(IllegalArgumentException.class, () -> HeartRatePacket.encode(251));
    }
}
