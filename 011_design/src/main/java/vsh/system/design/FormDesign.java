/*
 * Form design backed by a JSON object node, taking all state and accessors from
 * AbstractDataDesign; it adds only a toString showing design name, attach id and master source id.
 */
package vsh.system.design;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.jalvelix.api.design.IFormDesign;

/**
 * Primary implementation of {@link IFormDesign}.
 */
public final class FormDesign extends AbstractDataDesign implements IFormDesign {

  FormDesign(final DesignContext designContext, final ObjectNode json) {
    super(designContext, json);
  }

  @Override
  public String toString() {
    return String.format(
      "%s[%s:=\"%s\";%s:=%s;%s:=%s]", //$NON-NLS-1$
      IFormDesign.class.getSimpleName(),
      "designName", //$NON-NLS-1$
      getDesignName(),
      "attachId", //$NON-NLS-1$
      getAttachId(),
      "masterSource", //$NON-NLS-1$
      getMasterSourceId());
  }
}
