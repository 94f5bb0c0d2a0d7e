/*
 * Stand-in for the byte helpers of the XM device SDK (com.basic.G), which is a vendor library no
 * registry serves. A struct class holds its C struct image in public fields named st_<n>_...,
 * taken in name order: an int is 4 bytes little-endian, a byte one, a byte array its length, and
 * arrays and nested objects their parts in turn. Fields without that prefix are not in the image.
 */
package com.basic;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

public class G {

    /** Copies text into dst, zero-terminated; what doesn't fit is cut. */
    public static void SetValue(byte[] dst, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Arrays.fill(dst, (byte) 0);
        System.arraycopy(bytes, 0, dst, 0, Math.min(bytes.length, dst.length - 1));
    }

    /** The text of a zero-terminated byte array. */
    public static String ToString(byte[] data) {
        if (data == null) return null;
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    public static String UnescapeHtml3(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    public static byte[] ObjToBytes(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        walk(object, out, null);
        return out.toByteArray();
    }

    /** Fills target (an object or an array of them) in place from src. */
    public static void BytesToObj(Object target, byte[] src) {
        walk(target, null, ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN));
    }

    /** Writes object's image to out, or reads it from in. */
    private static void walk(Object object, ByteArrayOutputStream out, ByteBuffer in) {
        if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            if (out != null) out.write(bytes, 0, bytes.length);
            else in.get(bytes, 0, Math.min(bytes.length, in.remaining()));
            return;
        }
        if (object instanceof Object[]) {
            for (Object item : (Object[]) object) walk(item, out, in);
            return;
        }
        Field[] fields = object.getClass().getFields();
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        try {
            for (Field field : fields) {
                if (!field.getName().startsWith("st_") || Modifier.isStatic(field.getModifiers())) continue;
                Class<?> type = field.getType();
                if (type == int.class) {
                    if (out != null) out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(field.getInt(object)).array(), 0, 4);
                    else field.setInt(object, in.remaining() >= 4 ? in.getInt() : 0);
                } else if (type == byte.class) {
                    if (out != null) out.write(field.getByte(object));
                    else field.setByte(object, in.hasRemaining() ? in.get() : 0);
                } else {
                    walk(field.get(object), out, in);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
