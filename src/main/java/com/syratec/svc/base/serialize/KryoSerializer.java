/*
 * Serializes objects to bytes with Kryo and reads them back, reusing Kryo instances from a shared
 * queue. Each call acquires an instance, uses it and returns it in a finally block, so one
 * instance serves one call at a time. Every new instance is configured alike: it tolerates added
 * or removed fields, can build objects without a no-arg constructor, tracks shared references, and
 * uses Java serialization for a few listed types.
 */
package com.syratec.svc.base.serialize;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.serializers.JavaSerializer;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.Role;

import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Both methods map null input to null output.
 */
public class KryoSerializer implements ISerializer {
    // thread safety: it's actually safe. Any attempt to get it twice from the same thread will yield a new object if
    // the pool is exhausted. See acquire().

    private final ConcurrentLinkedQueue<Kryo> pool = new ConcurrentLinkedQueue<>();

    @Override
    public byte[] serialize(Object object) {
        if (object == null) {
            return null;
        }

        Kryo kryo = null;

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Closing the Output flushes its buffer into out, so toByteArray must come after this
        // block.
        try (Output output = new Output(out)) {
            kryo = acquire();
            kryo.writeClassAndObject(output, object);
        }
        finally {
            // The instance goes back to the pool even if writing throws.
            release(kryo);
        }

        return out.toByteArray();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        Object object;
        Kryo kryo = null;

        try (Input i = new Input(bytes)) {
            kryo = acquire();
            object = kryo.readClassAndObject(i);
        }
        finally {
            // Release skips a null instance, so this also works if acquire never assigned one.
            release(kryo);
        }

        // The cast is unchecked; a type mismatch surfaces as ClassCastException where the caller
        // assigns the result.
        return (T) object;
    }

    private Kryo newKryo() {
        Kryo kryo = new Kryo();

        // The no-arg constructor is used when present, and Objenesis creates the instance without
        // a constructor otherwise.
        Kryo.DefaultInstantiatorStrategy instantiatorStrategy = new Kryo.DefaultInstantiatorStrategy();
        instantiatorStrategy.setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
        kryo.setInstantiatorStrategy(instantiatorStrategy);

        kryo.setDefaultSerializer(CompatibleFieldSerializer.class);

        addJavaSerializers(kryo);

        // fix for special case on F9RuntimeException
        CompatibleFieldSerializer<F9RuntimeException> f9ExcpSerializer = new CompatibleFieldSerializer<>(kryo, F9RuntimeException.class);
        // The suppressedExceptions field is neither written nor read for this exception type.
        f9ExcpSerializer.removeField("suppressedExceptions");
        kryo.register(F9RuntimeException.class, f9ExcpSerializer);

        UnmodifiableCollectionsSerializer.registerSerializers(kryo);

        ((Kryo.DefaultInstantiatorStrategy) kryo.getInstantiatorStrategy()).setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
        // Shared objects and cycles are written once and restored as the same instance.
        kryo.setReferences(true);
        // The reference table is cleared after each top-level call, so no state carries over
        // between calls.
        kryo.setAutoReset(true);
        // Unregistered classes are accepted and written by class name.
        kryo.setRegistrationRequired(false);

        return kryo;
    }

    private void addJavaSerializers(Kryo kryo) {
        Class<?>[] javaSerializables = new Class<?>[]{
                Locale.class,
                Role.class,
                SimpleGrantedAuthority.class,
                TimeUnit.class
        };

        for (Class<?> javaSerializable : javaSerializables) {
            // These types bypass the field serializer and use Java's built-in serialization.
            kryo.addDefaultSerializer(javaSerializable, JavaSerializer.class);
        }
    }

    /**
     * The pool has no upper size; poll removes an instance, so two threads never hold the same
     * one, and an empty pool just creates another.
     */
    public Kryo acquire() {
        Kryo kryo = pool.poll();

        if (kryo == null) {
            kryo = newKryo();
        }

        return kryo;
    }

    public void release(Kryo kryo) {
        if (kryo != null) {
            pool.offer(kryo);
        }
    }
}
