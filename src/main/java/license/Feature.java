/*
 * Maps each optional feature to the fixed id string that a licence's feature set must contain;
 * FeatureManager.applyFeature tests the set for getId() to switch the matching flag.
 */
package license;

import annotation.NotNull2;

/**
 * Enum with all available features.
 */
public enum Feature {
    OCSP_STAPLING("49c4f06d483e338ee3bebad6383c5630"),
    CLUSTER_SSL("861530fedb25434033b913796bab1fb1"),
    CONTROL_CENTER_ANALYSIS("4de371d6e440de0c214f4dbcaf5f52dc"),
    CONTROL_CENTER_PERMISSIONS("8c8bf19d6f8341190628261516305f35"),
    TRACE_RECORDINGS("3c65d823f0d0c25e8947e3e905b23f2e"),
    PROXY_PROTOCOL("705f09f5246f935efd5f1f6ce304bc1f"),
    NATIVE_SSL("045fd7dde5fdef4ce51430e00345ec84"),
    CONNECT_OVERLOAD_PROTECTION("0f4478b64f4ff771ca855350354cfbc1"),
    HANDSHAKE_OVERLOAD_PROTECTION("753a4c170544c9ecbad596e7ef081d00"),
    CONTROL_CENTER_AUDIT_LOG("2f16b6b80a9ff968d19b8d090337142d"),;

    /**
     * Compared by exact string equality with entries of FeatureLicense.getFeatures(), so changing
     * an id stops existing licences from enabling that feature.
     */
    @NotNull2
    private final String id;

    Feature(@NotNull2
            final String id) {
        this.id = id;
    }

    @NotNull2
    public String getId() {
        return id;
    }
}
