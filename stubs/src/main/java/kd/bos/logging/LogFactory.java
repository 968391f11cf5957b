// Stand-in for the host platform (not the real API): loggers that write to stderr.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new StderrLog(owner.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message);
        }

        @Override
        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        @Override
        public void error(String message, Throwable error) {
            write("ERROR", message + " " + describe(error));
        }

        private void write(String level, String pattern, Object... args) {
            String message = String.valueOf(pattern);
            StringBuilder text = new StringBuilder();
            int from = 0;
            int used = 0;
            for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
                text.append(message, from, at).append(args[used] instanceof Throwable ? describe((Throwable) args[used]) : args[used]);
                used++;
                from = at + 2;
            }
            text.append(message.substring(from));
            if (used < args.length && args[args.length - 1] instanceof Throwable) {
                text.append(' ').append(describe((Throwable) args[args.length - 1]));
            }
            System.err.println("[" + level + "] " + name + " - " + text);
        }

        private static String describe(Throwable error) {
            return error == null ? "null" : error.getClass().getName() + ": " + error.getMessage();
        }
    }
}
