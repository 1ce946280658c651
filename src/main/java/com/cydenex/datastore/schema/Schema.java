package com.cydenex.datastore.schema;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Cache des attributs des classes de modèle.
 */
public final class Schema {

    public static final String UTC_TIME_ZONE = "UTC";

    private Schema() {

    }

    /**
     * getAttributes checks and then puts without holding a lock, so two threads may both build
     * attributes for the same class. The later put replaces the earlier one.
     */
    private final static Map<Type, ModelAttributes> ATTRS_CACHED = Collections.synchronizedMap(new HashMap<Type, ModelAttributes>());

    /**
     * Permet de récupérer les attributs d'une classe spécifique.
     * 
     * @param raw
     *            la classe.
     * @return les attributs de la classe.
     */
    public static ModelAttributes getAttributes(final Class<?> raw) {
        ModelAttributes attributes = ATTRS_CACHED.get(raw);
        if (attributes != null)
            return attributes;

        attributes = new ModelAttributes(raw);
        ATTRS_CACHED.put(raw, attributes);
        return attributes;
    }

    /**
     * Récupère la date courante après avoir placé le fuseau horaire par défaut sur UTC.
     * 
     * @return la date courante.
     */
    @Deprecated
    public static Date getCurrentDate() {
        // Side effect: this changes the default time zone of the whole JVM, not just this call.
        TimeZone.setDefault(TimeZone.getTimeZone(UTC_TIME_ZONE));
        return new Date();
    }

    /**
     * Later getAttributes calls rebuild the attributes from the class.
     */
    public static void clearCache() {
        ATTRS_CACHED.clear();
    }
}
