/*
 * Implements one template predicate per IType subinterface, named after that interface, e.g.
 * isIntegerType for IIntegerType. Instances come only from createFunction, and DATA_TYPES lists
 * the interfaces the bundle activator makes a function for. execute unwraps IData and ICell
 * arguments to their IType and holds only when every argument is an instance of the bound
 * interface.
 */
package vsh.system.formatting;

import fr.alnetix.jalvelix.api.data.ICell;
import fr.alnetix.jalvelix.api.data.IData;
import fr.alnetix.jalvelix.api.data.IType;
import fr.alnetix.jalvelix.api.data.types.IArrayType;
import fr.alnetix.jalvelix.api.data.types.IBinaryType;
import fr.alnetix.jalvelix.api.data.types.IBooleanType;
import fr.alnetix.jalvelix.api.data.types.IDateTimeType;
import fr.alnetix.jalvelix.api.data.types.IDateType;
import fr.alnetix.jalvelix.api.data.types.IDecimalType;
import fr.alnetix.jalvelix.api.data.types.IImageType;
import fr.alnetix.jalvelix.api.data.types.IIntegerType;
import fr.alnetix.jalvelix.api.data.types.ITextType;
import fr.alnetix.jalvelix.api.data.types.ITimeType;
import fr.alnetix.jalvelix.api.data.types.IUuidType;
import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * <code>data:isXType(IData|ICell|IType):boolean</code> (where
 * <code>data</code> is an instance of
 * <code>IData, ICell or IType</code>).<br/>
 * <br/>
 * <strong>Implementation Notes</strong>
 * <p>
 * An instance of this function tests the type of the specified
 * arguments:
 * </p>
 * <ul>
 * <li>If an argument is an
 * <code>IType</code>, it matches if it is an instance of
 * <code>T</code>.</li>
 * <li>If an argument is <code>ICell</code> or
 * <code>IData</code>, the test is performed on 
 *  <code>data.getType()</code>.</li>
 * </ul>
 * The function returns <code>true</code> only if there is at least one
 * argument and all arguments match.
 */
public final class IsTypeOfFunction<T extends IType> implements ITemplateFunction {

  /**
   * Unmodifiable and fixed at class load; each entry here yields one registered function, and its
   * simple name must fit the pattern asserted in the constructor.
   */
  static final List<Class<? extends IType>> DATA_TYPES;
  private static final String TYPE_OPTIONS = "(IData|ICell|IType)";
  static {
    ArrayList<Class<? extends IType>> dataTypes = new ArrayList<>();
    dataTypes.add(IArrayType.class);
    dataTypes.add(IBinaryType.class);
    dataTypes.add(IBooleanType.class);
    dataTypes.add(IDateType.class);
    dataTypes.add(IDateTimeType.class);
    dataTypes.add(IDecimalType.class);
    dataTypes.add(IImageType.class);
    dataTypes.add(IIntegerType.class);
    dataTypes.add(ITextType.class);
    dataTypes.add(ITimeType.class);
    dataTypes.add(IUuidType.class);
    dataTypes.trimToSize();
    DATA_TYPES = Collections.unmodifiableList(dataTypes);
  }

  static <T extends IType> IsTypeOfFunction<T> createFunction(
          Supplier<Logger> logProvider, Class<T> type) {
    return new IsTypeOfFunction<T>(logProvider, type);
  }

  private final Supplier<Logger> _logProvider;
  private final Class<T> _type;
  private final String _name;

  private IsTypeOfFunction(Supplier<Logger> logProvider, Class<T> type) {
    super();

    assert null != logProvider : "required logProvider";
    assert null != type : "required Class<T extends IType>";

    _logProvider = logProvider;
    _type = type;

    final String name = type.getSimpleName();
    // Requires a leading I, a trailing Type and more than five characters, which excludes IType
    // itself; ITextType passes and yields "isTextType".
    assert (name.length() > 5 && name.charAt(0) == 'I' && name.endsWith("Type")) :
    "Type name does not following naming convention: " + type;
    _name = "is" + name.substring(1);
  }

  @Override
  public String toString() {
    return _name + TYPE_OPTIONS;
  }

  @Override
  public String getName(String forTemplateSystemName) {
    return _name;
  }

  @Override
  public Boolean execute(final List<?> arguments) {
    final Logger log = _logProvider.get();
    // A null or empty argument list yields false, so the predicate never holds vacuously.
    if ((arguments == null) || arguments.isEmpty()) {
      return false;
    }
    for (Object o : arguments) {
      // IData and ICell are replaced by their getType() result; a null type then fails the IType
      // check below.
      if (o instanceof IData) {
        o = ((IData) o).getType();
      } else if (o instanceof ICell) {
        o = ((ICell) o).getType();
      }

      // Any argument that is still not an IType after unwrapping ends the test with false and a
      // debug message.
      if (!(o instanceof IType)) {
        if ((log != null) && log.isDebugEnabled()) {
          log.debug(String.format("%s(%s): requires single argument %s.", getName(null),
                  arguments, TYPE_OPTIONS));
        }
        return false;
      }
      // Tests the runtime class, so subtypes of the bound interface match too; isTextType over an
      // ITextType cell and an IIntegerType value returns false at the second argument.
      if (!_type.isAssignableFrom(o.getClass())) {
        return false;
      }
    }
    return true;

  }

}
