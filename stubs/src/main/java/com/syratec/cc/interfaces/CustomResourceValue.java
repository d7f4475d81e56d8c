/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: a custom media resource of a domain. Only its Type is used here; the
 * stand-in holds the types these parts name, with the stand-in's own numbers.
 */
package com.syratec.cc.interfaces;

public class CustomResourceValue {

    public enum Type {
        ADP_LANG_PACK_DIFF(1, "adp_lang_pack_diff"),
        SF_LANG_PACK_DIFF(2, "sf_lang_pack_diff");

        private final int id;
        private final String name;

        Type(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The name of the type's folder.
         */
        public String getName() {
            return name;
        }

        /**
         * The type stored under the number, or null for an unknown number.
         */
        public static Type intToType(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }
}
