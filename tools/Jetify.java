// Jetifier for the build (run by android-res.sh on the classes unpacked from the AARs): an AAR built
// against the old Android support library (e.g. com.thebluealliance:spectrum 0.7.1) names
// android.support.* classes, which AndroidX replaced; Gradle rewrites them with Jetifier, this does
// the same for the names below. It rewrites the class names in each class file's constant pool
// (class entries, descriptors and signatures) and copies the rest of the file unchanged. AndroidX
// itself still has some android.support classes: the files under android/ and androidx/ are not
// given to it.
//
//     java tools/Jetify.java FILE.class...
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Jetify {

    /** Old class or package (as in class files) and its AndroidX name, for what the AARs use. */
    static final String[][] MAP = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"}, // also FragmentActivity, FragmentManager
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/util/ArrayMap", "androidx/collection/ArrayMap"},
            {"android/support/v7/app/AlertDialog", "androidx/appcompat/app/AlertDialog"},
            {"android/support/v7/preference/", "androidx/preference/"},
    };

    public static void main(String[] args) throws IOException {
        for (String file : args) {
            Path path = Paths.get(file);
            byte[] out = rewrite(Files.readAllBytes(path));
            // Null means no name matched, so the file is not rewritten.
            if (out != null) Files.write(path, out);
        }
    }

    /** The class file with its constant pool rewritten, or null when nothing changed. */
    static byte[] rewrite(byte[] in) throws IOException {
        DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(in));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.length + 256);
        DataOutputStream w = new DataOutputStream(bytes);
        w.writeInt(r.readInt());      // magic
        w.writeInt(r.readInt());      // minor, major version
        int count = r.readUnsignedShort();
        w.writeShort(count);
        boolean changed = false;
        // Constant pool indices start at 1 and count is one more than the slots, so slot 0 is
        // never read.
        for (int i = 1; i < count; i++) {
            int tag = r.readUnsignedByte();
            w.writeByte(tag);
            switch (tag) {
                case 1: // Utf8
                    // readUTF and writeUTF both use the class file's length-prefixed modified
                    // UTF-8; a replacement that pushes an entry past 65535 bytes makes writeUTF
                    // throw.
                    String s = r.readUTF();
                    String t = s;
                    for (String[] m : MAP) t = t.replace(m[0], m[1]);
                    changed |= !t.equals(s);
                    w.writeUTF(t);
                    break;
                case 5: case 6: // Long, Double: two slots
                    w.writeLong(r.readLong());
                    // The slot after a Long or Double is unused and has no bytes, so it is skipped
                    // here.
                    i++;
                    break;
                // Integer, Float, the three member refs, NameAndType, Dynamic and InvokeDynamic:
                // four bytes each.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    w.writeInt(r.readInt());
                    break;
                case 15: // MethodHandle
                    w.writeByte(r.readUnsignedByte());
                    w.writeShort(r.readUnsignedShort());
                    break;
                case 7: case 8: case 16: case 19: case 20: // Class, String, MethodType, Module, Package
                    w.writeShort(r.readUnsignedShort());
                    break;
                default:
                    // An unknown tag gives no entry length, so nothing after it could be found.
                    throw new IOException("unknown constant pool tag " + tag);
            }
        }
        if (!changed) return null;
        // Entries keep their count and order, and everything after the pool refers to them by
        // index, so only Utf8 lengths change and the rest copies as is.
        r.transferTo(w);
        w.flush();
        return bytes.toByteArray();
    }
}
