/*
 * Describes one identified, named cell of a structure: its type and container, its generated,
 * searchable and sortable flags, and its optional autofill and label providers.
 */
package fr.alnetix.jalvelix.api.data;

import fr.alnetix.jalvelix.api.locale.ITranslated;

import java.util.UUID;

public interface ICell extends ITranslated {

  public UUID getId();

  public String getName();

  public ICellStructure getContainer();

  public IType getType();

  public boolean isGenerated();

  public boolean isSearchable();

  public boolean isSortable();

  public IAutoFillProvider getAutoFillProvider();

  public ILabelProvider getLabelProvider();
}
