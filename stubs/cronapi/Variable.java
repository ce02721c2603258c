// Stand-in for the blocks runtime's value: it wraps the object that a block passes or receives.
package cronapi;

public class Variable {
  private final Object object;

  Variable(Object object) {
    this.object = object;
  }

  public <T> T getTypedObject(Class<T> type) {
    return type.cast(object);
  }

  public boolean isString() {
    return object instanceof String;
  }

  public String getObjectAsString() {
    return toString();
  }

  @Override
  public String toString() {
    return object == null ? "" : object.toString();
  }
}
