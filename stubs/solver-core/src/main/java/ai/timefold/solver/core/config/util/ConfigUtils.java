// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.config.util;

public final class ConfigUtils {

    /**
     * Instantiates the class a config property names, through its public no-arg constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object configBean, String propertyName, Class<?> clazz) {
        try {
            return (T) clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("The config bean (%s) has a %s (%s) that can't be instantiated: it needs a public no-arg constructor."
                    .formatted(configBean, propertyName, clazz), e);
        }
    }

    private ConfigUtils() {
    }
}
