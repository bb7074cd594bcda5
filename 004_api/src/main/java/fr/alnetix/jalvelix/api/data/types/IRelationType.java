package fr.alnetix.jalvelix.api.data.types;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IType;

import java.util.List;

/**
 * A relation cell is an indirect reference to a table row, as table column cells to rows data.<br/>
 * <br/>
 * It may also be used to create a cluster of cells (sub-model) where other cells belong.<br/>
 * <b>Relation may be composed of other primitive types (String, Numbers, Date, etc.)</b>, 
 * <em>i.e.</em> named types if stand-alone, or literal values if composite<br/>
 * <br/> 
 * <ul>
 * <li>1/ The creation declaring a cluster is made by 
 * <ul>
 * <li>choosing a display column, </li>
 * <li>redeclaring the cell database references (id)<br/>
 * In fact, this may alter the display column</li>
 * <li>re-declaring the target cell database reference (underlying datatype) (id)<br/>
 * In fact, it may override the display column reference</li>
 * <li>the rest of the target members are not specified</li>
 * </ul></li>
 * <br/>
 * <b>Choosing display column, or nth composite member</b> may occurs later when 
 * the reference UI part will have to 
 * display (as local links) referenced items (relation).
 * </li>
 * <br/>
 * <li>
 * 2/ The creation of a relation data (relation display) is made by 
 *  <ul> 
 * <li>specifying in external references the relation reference (id)</li>
 * <li>re-declaring only the target cell database reference (id).<br/>
 * Giving the target item may imply one-way relation and make unable to set the data.
 * </li>
 * </ul>
 * </li>
 * </ul>
 */
public interface IRelationType extends IType {

	

	/**
	 * @return true if this relation type is composed of another sub-type (i.e. not directly cross-referencing a table)
	 */
	boolean isComposite();

	
	/**
	 * @return the displayed reference type (may be for representation a literal type or a named type)
	 */
	IType getRelationType();

	
	/**
	 * @return the database reference cell (linked to this cell reference) 
	 */
	ICell getRelationCell();
	
	
	/**
	 * @return the primitive members to prefetching (complete) a reference if this is a composite 
	 */
	List< IType > getCompositeSourceTypes();
	
	
	/**
	 * <b>position indicated by this relation represent a position over the value/data, not the type</b><br/>
	 * @return the database's {@link #getRelationCell() referenced} cells' counterparts primitive members related to this reference 
	 */
	List< ICell > getCompositeTargetCells();
	
}
