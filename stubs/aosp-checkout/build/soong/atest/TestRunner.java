// Stand-in for the test harness that atest drives (a host program that cannot be had): runs the public no-argument
// methods whose names start with "test" of the named classes (each on a new instance), and prints one line a test:
// "<class>#<method>\t<PASSED|FAILED>\t<ms>\t<stack trace, tabs and newlines escaped>".
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class TestRunner {
  public static void main(String[] args) throws Exception {
    // args: <class> [<method,method...> | -] ...
    for (int i = 0; i < args.length; i += 2) {
      Class<?> type = Class.forName(args[i]);
      List<String> only = i + 1 < args.length && !args[i + 1].equals("-") ? Arrays.asList(args[i + 1].split(",")) : null;
      List<Method> tests = new ArrayList<>();
      for (Method method : type.getMethods()) {
        if (method.getName().startsWith("test") && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
            && (only == null || only.contains(method.getName()))) {
          tests.add(method);
        }
      }
      tests.sort(Comparator.comparing(Method::getName));
      for (Method method : tests) {
        long start = System.nanoTime();
        String trace = "";
        try {
          method.invoke(type.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
          StringWriter out = new StringWriter();
          e.getCause().printStackTrace(new PrintWriter(out));
          trace = out.toString();
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        System.out.println(type.getName() + "#" + method.getName() + "\t" + (trace.isEmpty() ? "PASSED" : "FAILED") + "\t" + ms + "\t"
            + trace.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
      }
    }
  }
}
