// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.quarkus.deployment.builditem;

import io.quarkus.builder.item.SimpleBuildItem;

import org.jboss.jandex.DotName;

/**
 * The application's bean that converts model inputs into solver models.
 */
public final class ModelConvertorBuildItem extends SimpleBuildItem {

    private final DotName modelConvertorBean;

    public ModelConvertorBuildItem(DotName modelConvertorBean) {
        this.modelConvertorBean = modelConvertorBean;
    }

    public DotName getModelConvertorBean() {
        return modelConvertorBean;
    }
}
