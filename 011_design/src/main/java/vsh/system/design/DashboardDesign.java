/*
 * Dashboard flavour of the themed design; all parsing of the JSON is done by the superclass.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.design.IDashboardDesign;

public final class DashboardDesign extends AbstractThemedDesign implements IDashboardDesign {

    DashboardDesign(DesignContext designContext, ObjectNode json) {
        super(designContext, json);
    }

    @Override
    public String toString() {
        return String.format("%s[%s:=\"%s\";%s:=%s]",
                IDashboardDesign.class.getSimpleName(),
                "designName",
                getDesignName(),
                "attachId",
                getAttachId());
    }
}
