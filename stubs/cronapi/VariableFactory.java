// Stand-in for the blocks runtime's factory of Variables.
package cronapi;

public final class VariableFactory {
  private static final VariableFactory INSTANCE = new VariableFactory();

  public static VariableFactory getInstance() {
    return INSTANCE;
  }

  public Variable newVariable(Object object) {
    return new Variable(object);
  }
}
