/* Stands in for the host application server: lets a supplier that throws a checked exception pass as a plain Supplier. */
package com.brarorex.server.lang;

import java.util.function.Supplier;

public final class SupplierExceptionUtils {

    private SupplierExceptionUtils() {
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /** The checked exception is rethrown unchanged (not wrapped) when the supplier is called. */
    public static <T> Supplier<T> rethrowSupplier(ThrowingSupplier<T> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (Exception e) {
                throw SupplierExceptionUtils.<RuntimeException>sneaky(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneaky(Exception e) throws E {
        throw (E) e;
    }
}
