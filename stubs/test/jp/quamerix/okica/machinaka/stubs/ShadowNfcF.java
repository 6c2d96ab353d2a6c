// Stand-in for a FeliCa card held to the reader (see README, stubs/): a Robolectric shadow of NfcF that answers
// the Read Without Encryption command from the blocks a run put on the card, as a card does.
package jp.quamerix.okica.machinaka.stubs;

import android.nfc.tech.NfcF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(NfcF.class)
public class ShadowNfcF extends ShadowBasicTagTechnology {
    /** Cards by IDm, each holding its 16-byte blocks by service code. */
    private static final Map<String, Map<Integer, byte[][]>> CARDS = new HashMap<>();

    public static void putBlocks(byte[] idm, int serviceCode, byte[]... blocks) {
        CARDS.computeIfAbsent(Arrays.toString(idm), k -> new HashMap<>()).put(serviceCode, blocks);
    }

    public static void reset() {
        CARDS.clear();
    }

    @Implementation
    protected void setTimeout(int timeout) {
    }

    /**
     * Command: length, 0x06, IDm (8), service count 1, service code (little endian), block count,
     * two-byte block list elements (0x80, block number). Answer: length, 0x07, IDm, status flag 1,
     * status flag 2, block count, the blocks; a block the card lacks gets status 0x01 and no blocks.
     */
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        Map<Integer, byte[][]> card = CARDS.get(Arrays.toString(Arrays.copyOfRange(data, 2, 10)));
        if (card == null || data[1] != 0x06) throw new IOException("Tag was lost.");
        byte[][] blocks = card.get((data[11] & 0xff) | (data[12] & 0xff) << 8);
        int count = data[13];
        byte[] answer = new byte[13 + 16 * count];
        answer[1] = 0x07;
        System.arraycopy(data, 2, answer, 2, 8);
        answer[12] = (byte) count;
        for (int i = 0; i < count; i++) {
            int block = data[15 + 2 * i] & 0xff;
            if (blocks == null || block >= blocks.length) {
                answer = Arrays.copyOf(answer, 12);
                answer[10] = 0x01;
                answer[11] = (byte) (blocks == null ? 0xA6 : 0xA8);
                break;
            }
            System.arraycopy(blocks[block], 0, answer, 13 + 16 * i, 16);
        }
        answer[0] = (byte) answer.length;
        return answer;
    }
}
