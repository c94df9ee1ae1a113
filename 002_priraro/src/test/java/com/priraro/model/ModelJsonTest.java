package com.priraro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.beans.BeanFactory;
import com.priraro.model.beans.ObjectBuilder;
import com.priraro.model.beans.ObjectProxyCallback;
import com.priraro.model.beans.spi.AbstractObjectFactory;
import com.priraro.model.beans.spi.PropertyContainer;
import com.priraro.model.beans.spi.PropertyContainerObjectProperty;
import com.priraro.model.reflection.Type;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.user.api.Address;
import com.priraro.user.api.AddressImpl;
import com.priraro.user.api.ContactImpl;
import com.priraro.user.api.User;
import com.priraro.user.api.UserBuilderImpl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Entities to JSON and back, schemas by type, beans through ObjectBuilder.
 */
public class ModelJsonTest {

    private static ManagedServices platform;

    @BeforeClass
    public static void startKernel() {
        platform = ManagedServices.start(null, null);
    }

    @AfterClass
    public static void stopKernel() {
        platform.stop(null);
    }

    @Test
    public void userWithAddressRoundTripsThroughJsonMarshaller() throws Exception {
        AddressImpl address = new AddressImpl();
        address.setLocality("Lyon");
        address.setPostalCode("69001");
        ContactImpl profile = new ContactImpl();
        profile.setName("Alice A.");
        profile.addAddress(address);
        User user = new UserBuilderImpl("alice").name("alice").primaryEmailAddress("alice@example.com")
                .locale("fr").profile(profile).build();

        MarshallerManager mm = NanoServices.getGlobalInstance().lookupFirst(MarshallerManager.class);
        Marshaller<ResourceNode> json = mm.getMarshaller(User.class, "application/json; charset=UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        json.write(user, out, "application/json");
        User back = (User) json.read(User.class, new ByteArrayInputStream(out.toByteArray()), "application/json");

        assertEquals(user.getAttributeContainer().getAttributes(), back.getAttributeContainer().getAttributes());
        assertEquals("Alice A.", back.getProfile().getName());
        Iterator<? extends Address> addresses = back.getProfile().getAddresses().iterator();
        assertEquals("Lyon", addresses.next().getLocality());
        assertTrue(!addresses.hasNext());
    }

    @Test
    public void schemaIsFoundByItsType() {
        ResourceSchemaProvider provider =
                NanoServices.getGlobalInstance().lookup(ResourceSchemaProvider.class, User.ENTITY_TYPE);
        assertEquals(User.class.getName(), provider.getAttributeSchema().getEntityClass());
        assertEquals("users", provider.getAttributeSchema().getCollection());
        assertTrue(provider.getAttributeSchema().getTypeForAttributeName("name").isRequired());
        assertTrue(provider.getRelationshipSchema().getRelationshipDefinition("accounts").isMultiValued());
    }

    public interface Point {
        int getX();

        String getLabel();
    }

    @Test
    public void beanIsBuiltThroughObjectBuilder() throws Exception {
        ObjectBuilder<Point> b = ObjectBuilder.get(new PointFactory());
        Point p = b.p(b.getProxy().getX()).set(3).p(b.getProxy().getLabel()).set("a").create();
        assertEquals(3, p.getX());
        assertEquals("a", p.getLabel());
    }

    /** A factory as the code generator writes them. */
    @BeanFactory(Point.class)
    static class PointFactory extends AbstractObjectFactory<Point> {
        static final Type<Point> TYPE = Type.from(Point.class);

        PointFactory() throws NoSuchMethodException {
            super("A point", new Property("x", "getX"), new Property("label", "getLabel"));
        }

        @Override
        public Type<Point> getType() {
            return TYPE;
        }

        @Override
        public Point create() {
            return new Impl(new PropertyContainer(this));
        }

        @Override
        public boolean supportsProxies() {
            return true;
        }

        @Override
        public Object createProxy(final ObjectProxyCallback callback) {
            return new Point() {
                @Override
                public int getX() {
                    return (Integer) callback.onPropertyInvoked(this, "x", getProperty("x").getType());
                }

                @Override
                public String getLabel() {
                    return (String) callback.onPropertyInvoked(this, "label", getProperty("label").getType());
                }
            };
        }

        static class Impl implements Point {
            final PropertyContainer values;

            Impl(PropertyContainer values) {
                this.values = values;
            }

            @Override
            public int getX() {
                return (Integer) values.get("x");
            }

            @Override
            public String getLabel() {
                return (String) values.get("label");
            }
        }

        static class Property extends PropertyContainerObjectProperty {
            Property(String name, String getter) throws NoSuchMethodException {
                super(name, null, false, TYPE, getter, null);
            }

            @Override
            protected PropertyContainer getContainer(Object target) {
                return ((Impl) target).values;
            }

            @Override
            protected boolean hasContainer(Object target) {
                return target instanceof Impl;
            }
        }
    }
}
