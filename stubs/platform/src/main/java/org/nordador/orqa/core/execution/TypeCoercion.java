/*
 * Stands in for the automation platform's conversion of argument values to the types actions
 * take: files (File, Path or path text) to IFileStore, text to numbers, booleans and enums, a
 * table whose first row is the header to a Recordset, and anything to its text.
 */
package org.nordador.orqa.core.execution;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.filesystem.IFileStore;
import org.nordador.orqa.recordset.Recordset;

public class TypeCoercion {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object coerce(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof IFileStore ? ((IFileStore) value).toString() : String.valueOf(value);
        }
        if (type == IFileStore.class) {
            File file = value instanceof Path ? ((Path) value).toFile() : new File(String.valueOf(value));
            return new LocalFileStore(file);
        }
        if (type == Recordset.class && value instanceof List) {
            return new Recordset((List<List<?>>) value);
        }
        String text = String.valueOf(value).trim();
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(text) || constant.toString().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("Cannot convert '" + value + "' to " + type.getSimpleName());
    }
}
