// Build step: rewrites the support-library class names in a pre-AndroidX AAR's classes.jar (emojicon 1.3.1)
// to their AndroidX names, as the Android build's jetifier does. Usage: java -cp <asm> Jetify.java in.jar out.jar
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Jetify {
    public static void main(String[] a) throws Exception {
        // Keys and values are internal names, slash-separated with $ before a nested class. Any
        // class not in the map keeps its name.
        Map<String,String> m = new HashMap<>();
        m.put("android/support/v4/app/Fragment", "androidx/fragment/app/Fragment");
        m.put("android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity");
        m.put("android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager");
        m.put("android/support/v4/app/FragmentStatePagerAdapter", "androidx/fragment/app/FragmentStatePagerAdapter");
        m.put("android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter");
        m.put("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");
        m.put("android/support/v4/view/ViewPager$OnPageChangeListener", "androidx/viewpager/widget/ViewPager$OnPageChangeListener");
        // ClassRemapper sends every type reference through this remapper, so descriptors and
        // signatures that mention a listed class are rewritten too.
        Remapper r = new SimpleRemapper(m);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Reads the current entry to its end; the next getNextEntry moves on to the
                // following entry.
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader cr = new ClassReader(b);
                    // With flags 0, no frames or stack sizes are recomputed. The reader's values
                    // pass through with only their class names renamed, so no class lookup is
                    // needed.
                    ClassWriter cw = new ClassWriter(0);
                    cr.accept(new ClassRemapper(cw, r), 0);
                    b = cw.toByteArray();
                }
                // The new entry copies only the name, so the output stream sets size, CRC and
                // method itself. Entry order is kept, and non-class entries are copied byte for
                // byte.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}
