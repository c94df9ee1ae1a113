package com.priraro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.controller.api.BeanSchema;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceSchemaManager;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.beans.ObjectBuilder;
import com.priraro.model.impl.DefaultSchemaManager;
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

    @Test(timeout = 10000)
    public void nullElementOfARelationArrayIsSkipped() throws Exception {
        MarshallerManager mm = NanoServices.getGlobalInstance().lookupFirst(MarshallerManager.class);
        Marshaller<ResourceNode> json = mm.getMarshaller(User.class, "application/json; charset=UTF-8");
        String body = "{\"magnet-type\": \"" + User.ENTITY_TYPE + "\", \"name\": \"alice\", \"accounts\": [null]}";
        User back = (User) json.read(User.class, new ByteArrayInputStream(body.getBytes("UTF-8")), "application/json");
        assertEquals("alice", back.getName());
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

    @Test
    public void allSchemasAreListedBeforeAnyOtherQuery() {
        ResourceSchemaManager schemas = NanoServices.getGlobalInstance().createAndInitialize(DefaultSchemaManager.class);
        boolean hasUser = false;
        for (ResourceSchemaProvider provider : schemas.getAllSchemas()) {
            hasUser |= User.ENTITY_TYPE.equals(provider.getAttributeSchema().getType());
        }
        assertTrue(hasUser);
    }

    @Test
    public void beanIsBuiltThroughObjectBuilder() {
        // BeanSchema's factory is one the code generator wrote, found through the ObjectFactory registry.
        ObjectBuilder<BeanSchema> b = ObjectBuilder.get(BeanSchema.class);
        BeanSchema schema = b.p(b.getProxy().getName()).set("user").p(b.getProxy().getPluralName()).set("users").create();
        assertEquals("user", schema.getName());
        assertEquals("users", schema.getPluralName());
    }
}
