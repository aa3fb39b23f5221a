import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader {

    private DataInputStream input;

    public DataReader(String filename) {
        input = new DataInputStream(getClass().getResourceAsStream(filename));
    }

    public final byte readByte() {
        byte value = 0;
        try {
            value = input.readByte();
        } catch (IOException e) {
        }

        return value;
    }

    public final short readShort() {
        short value = 0;
        try {
            value = input.readShort();
        } catch (IOException e) {
        }

        return value;
    }

    public final int readInt() {
        int value = 0;
        try {
            value = input.readInt();
        } catch (IOException e) {
        }
        return value;
    }

    // Reads a fixed number of chars, or up to a zero terminator when length <= 0
    public final String readString(int length) {
        StringBuffer string = new StringBuffer("");
        char character;

        try {
            if (length > 0) {
                for (; length != 0; --length) {
                    character = (char)input.read();
                    string.append(character);
                }
            } else {
                while ((character = (char)input.read()) != '\u0000')
                    string.append(character);
            }
        } catch (IOException e) {
        }

        return string.toString();
    }

    public final String readUTF() {
        String string = "";

        try {
            string = input.readUTF();
        } catch (IOException e) {
        }

        return string;
    }

    public final void readFully(byte[] data) {
        try {
            input.readFully(data);
        } catch (IOException e) {
        }
    }

    public final void close() {
        try {
            input.close();
        } catch (IOException e) {
        }
    }
}
