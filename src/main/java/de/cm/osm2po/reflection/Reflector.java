/*
 * Builds and caches, per class, named getters and setters found by reflection on @Reflectable
 * methods and on public or annotated fields, scanning from the class up through its superclasses.
 * Callers fetch one accessor by key or iterate all of them, optionally narrowed by a filter
 * bitmask; getters come sorted by order and then by name. Generic field and parameter types are
 * resolved against the type arguments a subclass gives its superclass, and an annotated implclass
 * can replace a declared raw type. A @Discriminators annotation on the direct superclass adds a
 * constant getter carrying the subclass's type tag. The cache is a static map used only inside one
 * synchronized method.
 */
package de.cm.osm2po.reflection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reflector {

    /**
     * ReadWrite yields a getter and a setter, ReadOnly only a getter, WriteOnly only a setter, and
     * Ignore skips the member.
     */
    public static enum MemberAccess {
        ReadWrite, ReadOnly, WriteOnly, Ignore
    };

    private static abstract class Accessor {

        private Accessor(String name, long filter) {
            this.name = name;
            this.filter = filter;
        }

        /**
         * A request of 0 matches every accessor; otherwise any shared bit matches. Example: filter
         * 0b101 matches request 0b100 but not 0b010. An accessor with filter 0 therefore matches
         * only a request of 0.
         */
        protected final boolean matchesFilter(long bits) {
            if (0 == bits) {
                return true;
            }
            return (0 != (filter & bits));
        }

        public final String name;
        public final long filter;
    }

    public abstract static class Getter extends Accessor {

        abstract public Object getValue(Object object) throws Exception;

        /**
         * nullable carries the serializeNull setting; order drives the sort in sortGetters.
         */
        public Getter(String name, long filter, boolean nullable, int order) {
            super(name, filter);
            this.nullable = nullable;
            this.order = order;
        }
        public final boolean nullable;
        public final int order;
    }

    public abstract static class Setter extends Accessor {

        abstract public void setValue(Object object, Object val) throws Exception;

        /**
         * implType is the resolved type of the value setValue expects, with type variables
         * substituted and implclass applied.
         */
        public Setter(String name, long filter, boolean nullable, final Type implType) {
            super(name, filter);
            this.implType = implType;
        }
        public final Type implType;
    }

    public static final class ConstantGetter extends Getter {

        /**
         * Ignores the target object. Because its filter is 0, it is returned only for requests
         * with filter 0.
         */
        public ConstantGetter(String name, final Object value, int order) {
            super(name, 0L, false, order);
            this.value = value;
        }

        @Override
        public Object getValue(Object object) throws Exception {
            return value;
        }

        private final Object value;
    }

    public static final class FieldGetter extends Getter {

        public FieldGetter(String name, long filter, boolean nullable, int order, Field field) {
            super(name, filter, nullable, order);
            this.field = field;
        }

        @Override
        public Object getValue(Object object) throws Exception {
            // Works on private fields too, since setAccessible was called when the field was
            // collected.
            return field.get(object);
        }

        public final Field field;
    }

    public static final class MethodGetter extends Getter {

        public MethodGetter(String name, long filter, boolean nullable, int order, Method method) {
            super(name, filter, nullable, order);
            this.method = method;
        }

        @Override
        public Object getValue(Object object) throws Exception {
            // Called with no arguments; an exception thrown inside the method reaches the caller
            // wrapped in an InvocationTargetException.
            return method.invoke(object);
        }

        private final Method method;
    }

    public static final class FieldSetter extends Setter {

        public FieldSetter(String name, long filter, boolean nullable, Field field, Type implType) {
            super(name, filter, nullable, implType);
            this.field = field;
        }

        @Override
        public void setValue(Object object, Object val) throws Exception {
            field.set(object, val);
        }

        private final Field field;
    }

    public static final class MethodSetter extends Setter {

        public MethodSetter(String name, long filter, boolean nullable, Method method, Type type) {
            super(name, filter, nullable, type);
            this.method = method;
        }

        @Override
        public void setValue(Object object, Object val) throws Exception {
            method.invoke(object, val);
        }

        private final Method method;
    }

    //  accessor caching

    private static final class Accessors {
        /**
         * getterMap is a LinkedHashMap so it keeps the order set by sortGetters; setterMap has no
         * defined order.
         */
        public final LinkedHashMap<String, Getter> getterMap = new LinkedHashMap<>();
        public final HashMap<String, Setter> setterMap = new HashMap<>();
    }

    /**
     * Keyed by the exact class passed in, so a subclass gets its own entry even if a superclass is
     * already cached.
     */
    private static final Map<Class<?>, Accessors> classMap = new HashMap<>();

    /**
     * A null class, an unknown key and a filter mismatch all give null.
     */
    public static Setter getSetter(String key, Class<?> rootClass, long filter) {
        if (null == rootClass) {
            return null;
        }
        Setter accessor = getAccessors(rootClass).setterMap.get(key);
        if (null == accessor) {
            return null;
        }
        if (!accessor.matchesFilter(filter)) {
            return null;
        }
        return accessor;
    }

    public static Getter getGetter(String key, Class<?> rootClass, long filter) {
        if (null == rootClass) {
            return null;
        }
        Getter accessor = getAccessors(rootClass).getterMap.get(key);
        if (null == accessor) {
            return null;
        }
        if (!accessor.matchesFilter(filter)) {
            return null;
        }
        return accessor;
    }

    /**
     * Yields getters in sorted order, skipping those whose filter does not match.
     */
    public static Iterator<Getter> getGetters(Class<?> rootClass, long filter) {
        return getAccessors(rootClass).getterMap.values().stream()
                .filter(g -> g.matchesFilter(filter)).iterator();
    }

    /**
     * Setter order follows the HashMap and is unspecified.
     */
    public static Iterator<Setter> getSetters(Class<?> rootClass, long filter) {
        return getAccessors(rootClass).setterMap.values().stream()
                .filter(g -> g.matchesFilter(filter)).iterator();
    }

    /**
     * The entry is stored once it is filled, so a scan that throws leaves nothing cached. Entries
     * are never removed.
     */
    private static synchronized Accessors getAccessors(final Class<?> rootClass) {

        Accessors accessors = classMap.get(rootClass);
        if (null != accessors) {
            return accessors;
        }
        accessors = new Accessors();

        // Null while the root class is scanned; afterwards it holds the type arguments the class
        // just scanned passed to its superclass, used to resolve that superclass's type variables.
        Type[] genericClassTypeArguments = null;
        Class<?> clazz = rootClass;
        // The scan stops at Object and never enters interfaces, so an interface passed as root
        // yields only what the discriminator step adds.
        while (clazz != Object.class && !clazz.isInterface()) {

            // collect methods

            for (Method method : clazz.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                final Reflectable methodAnnotation = method.getAnnotation(Reflectable.class);
                if (null == methodAnnotation) {
                    continue;
                }
                String methodName = method.getName();
                // The annotation's name wins; otherwise the key comes from the method name, e.g.
                // getName gives name.
                String accessorKey = (0 == methodAnnotation.name().length())
                        ? derivePropertyFromSetterOrGetterName(methodName)
                        : methodAnnotation.name();
                final MemberAccess memberAccess = methodAnnotation.value();
                boolean canRead = MemberAccess.ReadWrite == memberAccess
                        || MemberAccess.ReadOnly == memberAccess;
                boolean canWrite = MemberAccess.ReadWrite == memberAccess
                        || MemberAccess.WriteOnly == memberAccess;
                // A readable method needs no parameters and a writable one exactly one. Example: a
                // ReadWrite method with one parameter becomes a setter, and a method fitting
                // neither shape is skipped.
                if (canRead && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    // putIfAbsent keeps the first accessor per key. Subclasses are scanned before
                    // superclasses and methods before fields, so a subclass member beats an
                    // inherited one and a method beats a same-named field.
                    accessors.getterMap.putIfAbsent(accessorKey,
                            new MethodGetter(accessorKey,
                                    methodAnnotation.filter(), methodAnnotation.serializeNull(),
                                    methodAnnotation.order(), method));
                } else if (canWrite && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    // Void.class is the annotation default that means no implclass was given.
                    Class<?> annotatedImplClass = methodAnnotation.implclass();
                    if (Void.class == annotatedImplClass) {
                        annotatedImplClass = null;
                    }
                    Type methodParam0Type = resolveType(method.getGenericParameterTypes()[0],
                            annotatedImplClass, genericClassTypeArguments);
                    accessors.setterMap.putIfAbsent(accessorKey,
                            new MethodSetter(accessorKey,
                                    methodAnnotation.filter(), methodAnnotation.serializeNull(),
                                    method, methodParam0Type));
                }
            }

            // collect fields

            for (Field field : clazz.getDeclaredFields()) {
                String accessorKey = field.getName();
                final int modifiers = field.getModifiers();
                MemberAccess memberAccess = MemberAccess.Ignore;
                // Without an annotation only public instance fields are used: final ones
                // read-only, others read-write.
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                    memberAccess = Modifier.isFinal(modifiers)
                            ? MemberAccess.ReadOnly : MemberAccess.ReadWrite;
                }
                long filter = 0;
                boolean serializeNull = true;
                int order = 999; // put unknown fields at the end
                Class<?> implClass = null;
                final Reflectable fieldAnnotation = field.getAnnotation(Reflectable.class);
                // An annotation overrides the defaults, so private or static fields can be exposed
                // as well.
                if (null != fieldAnnotation) {
                    serializeNull = fieldAnnotation.serializeNull();
                    order = fieldAnnotation.order();
                    memberAccess = fieldAnnotation.value();
                    if (fieldAnnotation.name().length() > 0) {
                        accessorKey = fieldAnnotation.name();
                    }
                    if (fieldAnnotation.implclass() != Void.class) {
                        implClass = fieldAnnotation.implclass();
                    }
                    filter = fieldAnnotation.filter();
                }
                Type fieldType = resolveType(field.getGenericType(), implClass,
                        genericClassTypeArguments);
                // Static final fields cannot be set: WriteOnly becomes Ignore and ReadWrite
                // becomes ReadOnly.
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    if (MemberAccess.WriteOnly == memberAccess) {
                        memberAccess = MemberAccess.Ignore;
                    } else if (MemberAccess.ReadWrite == memberAccess) {
                        memberAccess = MemberAccess.ReadOnly;
                    }
                }
                if (memberAccess == MemberAccess.Ignore) {
                    continue;
                }
                // Needed so private annotated fields can be read and written later.
                field.setAccessible(true);
                if (MemberAccess.ReadWrite == memberAccess
                        || MemberAccess.WriteOnly == memberAccess) {
                    Setter setter = new FieldSetter(accessorKey,
                            filter, serializeNull, field, fieldType);
                    accessors.setterMap.putIfAbsent(accessorKey, setter);
                }
                if (MemberAccess.ReadWrite == memberAccess
                        || MemberAccess.ReadOnly == memberAccess) {
                    Getter getter = new FieldGetter(accessorKey, filter, serializeNull, order, field);
                    accessors.getterMap.putIfAbsent(accessorKey, getter);
                }
            }

            // step up through classtree

            final Type genericSuperClass = clazz.getGenericSuperclass();
            // Reset so a superclass declared without type arguments does not inherit the arguments
            // of a lower level.
            genericClassTypeArguments = null;
            if (genericSuperClass instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) genericSuperClass;
                genericClassTypeArguments = pt.getActualTypeArguments();
            }

            clazz = clazz.getSuperclass();
        }
        // Only the direct superclass of the root is checked for discriminators.
        final Class<?> superClass = rootClass.getSuperclass();
        final Discriminators discriminators
                = (null == superClass) ? null : superClass.getAnnotation(Discriminators.class);
        if (null != discriminators) {
            final String dtypeName = discriminators.property();
            for (Discriminator discriminator : discriminators.value()) {
                if (discriminator.clazz() == rootClass) {
                    // Order -1 puts the tag ahead of getters with the default order 0; an existing
                    // getter with the same key keeps precedence.
                    accessors.getterMap.putIfAbsent(dtypeName,
                            new ConstantGetter(dtypeName, discriminator.type(), -1));
                }
            }
        }
        // Sorting happens once here, before the entry is cached.
        sortGetters(accessors.getterMap);
        classMap.put(rootClass, accessors);
        return accessors;
    }

    /**
     * Type variables become the matching argument from typeArgs, parameterized types are rebuilt
     * with resolved arguments, and other types are returned unchanged. Example: with B extends
     * A<String>, a field T value in A resolves to String while A is scanned.
     */
    private static Type resolveType(final Type type, final Class<?> implClass,
            final Type[] typeArgs) {
        if (type instanceof TypeVariable) {
            final TypeVariable<?> tv = (TypeVariable) type;
            if (null == typeArgs) {
                // No arguments are known, e.g. for the root class itself: the variable stays.
                return type;
            }
            final String genericName = tv.getName();
            // The index of the variable among its declaring element's type parameters selects the
            // matching type argument.
            final TypeVariable<?>[] typeParameters
                    = tv.getGenericDeclaration().getTypeParameters();
            for (int i = 0; i < typeParameters.length; i++) {
                if (typeParameters[i].getName().equals(genericName)) {
                    return typeArgs[i];
                }
            }
            // Reached when no declared parameter has the variable's name.
            throw new RuntimeException("Could not resolve type for <"
                    + genericName + "> of " + tv.getTypeName());
        } else if (type instanceof ParameterizedType) {
            final ParameterizedType ptype = (ParameterizedType) type;
            // An implclass replaces the outer raw type only. Example: a List<String> field with
            // implclass ArrayList resolves to ArrayList<String>.
            final Class<?> effImplClass = (null == implClass) ? (Class<?>) ptype.getRawType() : implClass;
            final Type types[] = ptype.getActualTypeArguments();
            for (int i = 0; i < types.length; i++) {
                // Nested arguments are resolved recursively without an implclass, so only the
                // outermost raw type can be replaced.
                types[i] = resolveType(types[i], null, typeArgs);
            }
            return new ParamType(effImplClass, types);
        }
        // Plain classes come back as they are, so an implclass on a non-generic type such as a raw
        // List has no effect.
        return type;
    }

    /**
     * Shorthand for building a parameterized type by hand, e.g. T(List.class, String.class) stands
     * for List<String>.
     */
    public static ParamType T(final Class<?> clazz, final Type... generics) {
        return new ParamType(clazz, generics);
    }

    /**
     * getOwnerType is always null.
     */
    public static final class ParamType implements ParameterizedType {

        private ParamType(final Class<?> clazz, final Type... generics) {
            this.clazz = clazz;
            this.generics = generics;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return generics;
        }

        @Override
        public Type getRawType() {
            return clazz;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public String toString() {
            // Uses simple names, e.g. ArrayList with argument String prints as ArrayList<String>;
            // other kinds of types print their getTypeName.
            String s = clazz.getSimpleName();
            if (generics.length > 0) {
                s += "<";
                for (int i = 0; i < generics.length; i++) {
                    if (i > 0) {
                        s += ",";
                    }
                    if (generics[i] instanceof ParamType) {
                        s += generics[i].toString();
                    } else if (generics[i] instanceof Class) {
                        s += ((Class) generics[i]).getSimpleName();
                    } else {
                        s += generics[i].getTypeName();
                    }
                }
                s += ">";
            }
            return s;
        }

        private Class<?> clazz;
        private Type[] generics;
    }

    /**
     * Drops a get or set prefix only when an upper-case ASCII letter follows, and lowercases that
     * letter by setting bit 0x20. Examples: getName gives name, while getname, get and isValid
     * stay unchanged.
     */
    private static String derivePropertyFromSetterOrGetterName(final String name) {
        if (name.length() > 3 && (name.startsWith("set") || name.startsWith("get"))) {
            char[] carr = name.substring(3).toCharArray();
            if ((carr[0] >= 'A') & (carr[0] <= 'Z')) {
                carr[0] |= 0x20;
                return new String(carr);
            }
        }
        return name;
    }

    /**
     * Empties the map and refills it in sorted order, since a LinkedHashMap keeps insertion order.
     * Sorting is by ascending order, and equal orders are compared by name; e.g. -1, 0 and 999
     * keep a discriminator first and unannotated fields last.
     */
    private static void sortGetters(final LinkedHashMap<String, Getter> unsortedGetters) {
        ArrayList<Getter> list = new ArrayList<Getter>(unsortedGetters.values());
        unsortedGetters.clear();
        Collections.sort(list, (Getter a, Getter b) -> {
            int comp = a.order - b.order;
            if (0 == comp) {
                comp = a.name.compareTo(b.name);
            }
            return comp;
        }
        );
        for (Getter getter : list) {
            unsortedGetters.put(getter.name, getter);
        }
    }

    /**
     * Marks a field or method for the scan; serializeNull becomes a getter's nullable flag and
     * implclass replaces the declared raw type.
     */
    @Target({ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public static @interface Reflectable {

        MemberAccess value() default MemberAccess.ReadWrite;

        String name() default "";

        long filter() default 0L;

        Class<?> implclass() default Void.class;

        boolean serializeNull() default true;

        int order() default 0;
    }

    /**
     * Placed on a base class; each listed subclass whose direct superclass carries it gets a
     * constant getter named by property.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Discriminators {

        String property() default "type";

        Discriminator[] value();
    }

    /**
     * Pairs a type tag with the subclass that receives it.
     */
    public @interface Discriminator {

        String type();

        Class<?> clazz();
    }

    private Reflector() {
    }
}
