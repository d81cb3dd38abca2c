/*
 * Registers a SolverFactory bean, unless the application has one, whose solvers use a node-shared
 * class built from the one ConstraintProvider class in the auto-configuration packages. The scan
 * runs once, when the bean is made; the returned lambda builds a fresh SolverConfig, SolverFactory
 * and solver on every buildSolver call.
 */
package ai.timefold.solver.enterprise.spring.boot.autoconfigure;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.api.solver.SolverFactory;
import ai.timefold.solver.core.config.solver.SolverConfig;
import ai.timefold.solver.core.enterprise.TimefoldSolverEnterpriseService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Gives the application a {@link SolverFactory} for the one {@link ConstraintProvider} in its
 * packages, with that provider node-shared by the enterprise plug-in.
 */
@AutoConfiguration
public class TimefoldSolverEnterpriseAutoConfiguration {

    /**
     * The plug-in is loaded each time a solver is built, not at startup, so the application starts
     * without a licence and each solve runs the licence check.
     */
    @Bean
    @ConditionalOnMissingBean
    public <Solution_> SolverFactory<Solution_> solverFactory(BeanFactory beanFactory) {
        // Scanning here rather than in the lambda makes a missing or ambiguous provider fail at
        // startup instead of at the first solve.
        var constraintProviderClass = findConstraintProviderClass(beanFactory);
        return () -> SolverFactory.<Solution_> create(new SolverConfig()
                .withConstraintProviderClass(TimefoldSolverEnterpriseService.load()
                        .createConstraintProviderNodeSharer()
                        .buildNodeSharedConstraintProvider(constraintProviderClass)))
                .buildSolver();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends ConstraintProvider> findConstraintProviderClass(BeanFactory beanFactory) {
        // false drops Spring's default stereotype filters, so the assignability filter alone
        // decides and a ConstraintProvider need not be a bean.
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(ConstraintProvider.class));
        // distinct keeps one entry for a class found twice, as when one auto-configuration package
        // lies inside another, so it does not trip the single-class check.
        var classNames = AutoConfigurationPackages.get(beanFactory).stream()
                .flatMap(packageName -> scanner.findCandidateComponents(packageName).stream())
                .map(BeanDefinition::getBeanClassName)
                .distinct()
                .toList();
        // Zero classes and two or more both fail; with none the message ends 'found ([]).'.
        if (classNames.size() != 1) {
            throw new IllegalStateException(
                    "Expected exactly one ConstraintProvider class in the packages (%s), found (%s)."
                            .formatted(AutoConfigurationPackages.get(beanFactory), classNames));
        }
        // With a null class loader ClassUtils uses its default one, normally the thread context
        // class loader; the cast holds because the filter matched only ConstraintProvider types.
        return (Class<? extends ConstraintProvider>) ClassUtils.resolveClassName(classNames.get(0), null);
    }
}
