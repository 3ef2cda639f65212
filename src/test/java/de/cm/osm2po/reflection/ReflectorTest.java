/*
 * Checks Reflector's lookup of getters and setters on small fixture classes: which members become
 * accessors, how Reflectable renames, hides or filters them, how accessor lists are ordered with a
 * discriminator first, and how generic member types resolve against a subclass's type arguments.
 */
package de.cm.osm2po.reflection;

import de.cm.osm2po.reflection.Reflector.Discriminator;
import de.cm.osm2po.reflection.Reflector.Discriminators;
import de.cm.osm2po.reflection.Reflector.Getter;
import de.cm.osm2po.reflection.Reflector.MemberAccess;
import de.cm.osm2po.reflection.Reflector.Reflectable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReflectorTest {

    /**
     * plain and fixed are unannotated public fields, hidden is excluded, internal is private but
     * exposed as secret, and counter is reached only through its annotated methods.
     */
    static class Item {
        public int plain;
        public final int fixed = 1;
        @Reflectable(MemberAccess.Ignore)
        public int hidden;
        @Reflectable(name = "secret", filter = 0b101)
        private String internal = "s";
        private int counter;

        @Reflectable(filter = 0b010)
        public int getCounter() {
            return counter;
        }

        @Reflectable(filter = 0b010)
        public void setCounter(int counter) {
            this.counter = counter;
        }
    }

    /**
     * Only Circle has a discriminator value, so Shape's getters have no kind property.
     */
    @Discriminators(property = "kind", value = {@Discriminator(type = "circle", clazz = Circle.class)})
    static class Shape {
        public int z;
        public int a;
        @Reflectable(order = 1)
        public int b;
        @Reflectable
        public int y;
    }

    static class Circle extends Shape {
        public int r;
    }

    /**
     * The members mix a bare type variable, a list with an implclass, a nested generic map, and a
     * private field reachable only through an annotated setter.
     */
    static class Box<K, T> {
        public K key;
        @Reflectable(implclass = ArrayList.class)
        public List<T> items;
        public Map<K, List<T>> index;
        private T first;

        @Reflectable
        public void setFirst(T first) {
            this.first = first;
        }
    }

    static class NamedBox extends Box<Integer, String> {
    }

    private static List<String> names(Iterator<? extends Object> accessors) {
        List<String> names = new ArrayList<>();
        accessors.forEachRemaining(a -> names.add(a instanceof Getter
                ? ((Getter) a).name : ((Reflector.Setter) a).name));
        return names;
    }

    @Test
    void publicFieldsAndAnnotatedMembersBecomeAccessors() throws Exception {
        Item item = new Item();
        Reflector.getSetter("plain", Item.class, 0).setValue(item, 5);
        assertEquals(5, Reflector.getGetter("plain", Item.class, 0).getValue(item));

        assertEquals(1, Reflector.getGetter("fixed", Item.class, 0).getValue(item));
        assertNull(Reflector.getSetter("fixed", Item.class, 0));

        assertNull(Reflector.getGetter("hidden", Item.class, 0));
        assertNull(Reflector.getSetter("hidden", Item.class, 0));

        // The annotation's name replaces the field name, so the field's own name finds nothing.
        assertNull(Reflector.getGetter("internal", Item.class, 0));
        Reflector.getSetter("secret", Item.class, 0).setValue(item, "t");
        assertEquals("t", Reflector.getGetter("secret", Item.class, 0).getValue(item));

        // The property name counter comes from the annotated getCounter and setCounter, since the
        // private backing field is unannotated.
        Reflector.getSetter("counter", Item.class, 0).setValue(item, 9);
        assertEquals(9, Reflector.getGetter("counter", Item.class, 0).getValue(item));
    }

    @Test
    void filterZeroMatchesAllOtherwiseABitMustBeShared() {
        // secret's filter 0b101 shares a bit with 0b100 but none with 0b010.
        assertNotNull(Reflector.getGetter("secret", Item.class, 0b100));
        assertNull(Reflector.getGetter("secret", Item.class, 0b010));
        // An unannotated member does not match the nonzero filter 0b100.
        assertNull(Reflector.getGetter("plain", Item.class, 0b100));
        assertEquals(List.of("counter"), names(Reflector.getGetters(Item.class, 0b010)));
        assertEquals(List.of("counter"), names(Reflector.getSetters(Item.class, 0b010)));
        // With filter 0, the annotated counter and secret come before the unannotated fixed and
        // plain, each pair ordered by name.
        assertEquals(List.of("counter", "secret", "fixed", "plain"), names(Reflector.getGetters(Item.class, 0)));
    }

    @Test
    void gettersSortByOrderThenNameWithDiscriminatorFirst() throws Exception {
        // y, annotated without an order, comes before b with order 1, and both come before the
        // unannotated a and z. For Circle, kind leads and the subclass field r falls between a and
        // z by name.
        assertEquals(List.of("y", "b", "a", "z"), names(Reflector.getGetters(Shape.class, 0)));
        assertEquals(List.of("kind", "y", "b", "a", "r", "z"), names(Reflector.getGetters(Circle.class, 0)));
        assertEquals("circle", Reflector.getGetter("kind", Circle.class, 0).getValue(new Circle()));
    }

    @Test
    void typeVariablesResolveThroughExtendsClauseAndImplclassReplacesRawType() {
        // NamedBox binds K to Integer and T to String, so key, first, items and index resolve
        // through those; implclass swaps List for ArrayList and keeps the argument.
        assertEquals(Integer.class, Reflector.getSetter("key", NamedBox.class, 0).implType);
        assertEquals(String.class, Reflector.getSetter("first", NamedBox.class, 0).implType);
        assertEquals(Reflector.T(ArrayList.class, String.class).toString(),
                Reflector.getSetter("items", NamedBox.class, 0).implType.toString());
        assertEquals(Reflector.T(Map.class, Integer.class, Reflector.T(List.class, String.class)).toString(),
                Reflector.getSetter("index", NamedBox.class, 0).implType.toString());
        assertEquals("K", Reflector.getSetter("key", Box.class, 0).implType.getTypeName());
    }
}
