/*
 * Captures a full generic type at runtime so Gson can deserialize into it. loadProductIndex does
 * this with an anonymous subclass such as new TypeToken<HashMap<Integer, Brochure>>() {}. The type
 * is canonicalized once, and its raw class and hash are cached for getRawType and hashCode.
 */
package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    final Type type;
    final Class<? super T> rawType;
    final int hash;

    protected TypeToken() {
        this.type = getSuperclassTypeParameter(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    /**
     * Returns the type from super class's type parameter in {@link $Gson$Types#canonicalize(Type) canonical form}.
     */
    static Type getSuperclassTypeParameter(Class<?> subclass) {
        // Reads the type argument from the anonymous subclass's generic superclass. A subclass
        // declared without a type argument has a plain Class there and is rejected.
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }


    /**
     * Wraps an already known type, as fromClass and fromType do. A null type is rejected by
     * checkNotNull.
     */
    TypeToken(Type type) {
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }


    public final Type getType() {
        return type;
    }


    public static <T> TypeToken<T> fromClass(Class<T> type) {
        return new TypeToken<>(type);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
