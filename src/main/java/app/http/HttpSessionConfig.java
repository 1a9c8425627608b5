package app.http;

/** The settings an HttpSession is built with; each kind of session has its own type. */
public class HttpSessionConfig {
}
