package fi.galtarel.aiarch;

import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.NoSuchElementException;
import java.util.Objects;

/** Small helpers shared by the engine, the GUI and the tools.
 */
public class Util {
    /** Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Turns the base64 text of an encoded situation back into its bits.
     */
    public static BitSet base64ToBits(String text) {
        return BitSet.valueOf(Base64.getDecoder().decode(text.trim()));
    }

    /** Gives the base64 text of encoded bits, as read back by base64ToBits.
     */
    public static String bitsToBase64(BitSet bits) {
        return Base64.getEncoder().encodeToString(bits.toByteArray());
    }

    /** First-in first-out queue of ints.
     */
    public static class IntQueue {
        private int[] data = new int[16];
        private int head, size;

        public void add(int value) {
            if (size == data.length) {
                // Unrolls the ring into a twice as large array, oldest first.
                int[] grown = Arrays.copyOfRange(data, head, head + 2 * data.length);
                System.arraycopy(data, 0, grown, data.length - head, head);
                data = grown;
                head = 0;
            }
            data[(head + size++) % data.length] = value;
        }

        public int remove() {
            if (size == 0) throw new NoSuchElementException();
            int value = data[head];
            head = (head + 1) % data.length;
            size--;
            return value;
        }

        public boolean isEmpty() {
            return size == 0;
        }
    }
}
