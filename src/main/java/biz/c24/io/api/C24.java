package biz.c24.io.api;

import biz.c24.api.LicenseException;
import biz.c24.api.RuntimeManager;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.SimpleDataObject;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationEventCollector;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.BinarySource;
import biz.c24.io.api.presentation.JsonSink;
import biz.c24.io.api.presentation.JsonSource;
import biz.c24.io.api.presentation.SdoSink;
import biz.c24.io.api.presentation.SdoSource;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p/>
 * The C24 API is designed to make the most common tasks easier to carry out.  It provides a static view
 * of the most frequently needed functionality: licensing, parsing, validating, transforming and writing
 * data objects.
 */
public class C24 {
  /**
   * Used only to join IO_HOME with a relative licence path.
   */
  private static final String FILE_SEPARATOR = System.getProperty("file.separator");

  private C24() {
    // Just hiding this
  }

  /**
   * Walks the cause chain, starting with exception itself, looking for an instance of cause. A
   * null exception gives false.
   */
  private static boolean isCausedBy(Throwable exception, Class<? extends Throwable> cause) {
    Throwable current = exception;
    while (current != null) {
      if (cause.isInstance(current)) {
        return true;
      }
      Throwable next = current.getCause();
      // A cause that points back to the same throwable ends the walk instead of looping on it
      // forever.
      current = next == current ? null : next;
    }
    return false;
  }

  /**
   * <p>Switches off the default logger and the XML presentation logger.</p>
   * <p><code>
   * C24.init().noLogging();
   * </code>
   * </p>
   *
   * @return The C24 object to allow for method chaining.
   */
  public C24 noLogging() {
    Utils.DEFAULT_LOG.setLevel(Level.OFF);
    // log4j loggers are shared by name, so this silences these loggers for all code in the same
    // JVM, not just this instance.
    Logger.getLogger("biz.c24.io.api.presentation.xml").setLevel(Level.OFF);
    return this;
  }

  /**
   * Loads the licence from the current directory, the classpath or beneath IO_HOME.
   *
   * @return The C24 object to allow for method calls chaining.
   * @throws LicenseException Thrown wherever there is an issue with a license.
   * @throws IOException      Thrown if there's any issue with the underlying streams.
   */
  public C24 withLicence()
      throws LicenseException, IOException {
    // "." makes findLicence scan the working directory for a single license*.dat, and the
    // classpath step is skipped for it.
    return withLicence(".");
  }

  /**
   * Returns licencePath if it names a file, or the one license*.dat inside it if it names a
   * directory. Returns null if the path does not exist or the directory has no match. Matching
   * ignores case, so License.DAT counts.
   */
  private static String findLicence(String licencePath)
      throws LicenseException {
    File file = new File(licencePath);
    if (file.exists()) {
      if (file.isFile()) {
        return licencePath;
      }
      File[] files = file.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          String lower = name.toLowerCase(Locale.UK);
          return lower.startsWith("license") && lower.endsWith(".dat");
        }
      });
      // listFiles returns null on an I/O error, which is treated like no match.
      if (files != null) {
        // Two matches are an error rather than picking one, because listing order is not defined.
        if (files.length > 1) {
          throw new LicenseException("Multiple licence files found in " + file.getAbsolutePath() + ". To ensure that the correct file is used, please ensure that only one file matching license*.dat exists in this directory.");
        }
        if (files.length == 1) {
          return files[0].getAbsolutePath();
        }
      }
    }
    return null;
  }

  /**
   * <p>The file location of the license can be passed as a parameter.  If a directory is given, it is
   * checked for a single file matching license*.dat.  If you specify a filename directly then no checks will be made.
   * If nothing is found on the filesystem, the classpath and then the directory named by IO_HOME are searched.
   * </p>
   * <p><code>
   * C24 c24 = C24.init().withLicence("objectModel/license.dat");
   * </code>
   * </p>
   *
   * @param licencePath The absolute or relative file location of the license
   * @return The C24 object to allow for method calls chaining.
   * @throws LicenseException Thrown wherever there is an issue with a license.
   * @throws IOException      Thrown if there's any issue with the underlying streams.
   */
  public C24 withLicence(String licencePath)
      throws LicenseException, IOException {
    File file = new File(licencePath);

    // Search order is filesystem, then classpath, then IO_HOME, and the first hit wins.
    String licenceFile = findLicence(licencePath);
    //A licence file was found on the filesystem
    if (licenceFile != null) {
      // Only a missing file moves on to the next location, whether thrown directly or wrapped in
      // the cause chain. Any other licence or I/O failure is rethrown.
      try {
        RuntimeManager.getInstance().setRuntimeLicense(licenceFile);
        return this;
      }
      catch (FileNotFoundException fEx) {
        //Continue and try the classpath and IO_HOME
      }
      catch (LicenseException lEx) {
        //A wrapped FileNotFoundException means the file is missing, not that the licence is bad
        if (isCausedBy(lEx, FileNotFoundException.class)) {
          //Continue and try the classpath and IO_HOME
        }
        else {
          throw lEx;
        }
      }
      catch (IOException ioEx) {
        //A wrapped FileNotFoundException means the file is missing, not that the licence is bad
        if (isCausedBy(ioEx, FileNotFoundException.class)) {
          //Continue and try the classpath and IO_HOME
        }
        else {
          throw ioEx;
        }
      }
    }

    boolean isAbsolute = file.isAbsolute();

    //So it's probably worth checking the classpath now
    if (!licencePath.matches("[\\.]*")) {
      // A relative path is tried from the classpath root first, then relative to this class's
      // package. An absolute path is passed unchanged, so a leading slash already means the root.
      InputStream stream = getClass().getResourceAsStream(isAbsolute ? licencePath : ("/" + licencePath));
      if (stream == null && !isAbsolute) {
        stream = getClass().getResourceAsStream(licencePath);
      }
      if (stream != null) {
        withLicence(stream);
        return this;
      }
    }

    //Ok, now lets see if by chance IO_HOME is set
    String IO_HOME = System.getenv("IO_HOME");
    // IO_HOME is consulted only for relative paths.
    if (IO_HOME != null && !isAbsolute) {
      File ioHome = new File(IO_HOME);
      // If IO_HOME is set but missing, this fails at once with its own message.
      if (!ioHome.exists()) {
        throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory or in the classpath. You may wish to set the environment variable IO_HOME to point to your C24 installation. It is set but points to an invalid location.");
      }

      // Joins without doubling the separator: "/opt/io/" and "/opt/io" with "license.dat" both
      // give "/opt/io/license.dat".
      String path = IO_HOME + (IO_HOME.endsWith(FILE_SEPARATOR) ? "" : FILE_SEPARATOR) + licencePath;
      licenceFile = findLicence(path);
      if (licenceFile != null) {
        // Unlike the first attempt, a missing file here is final, since there is nowhere left to
        // look.
        try {
          RuntimeManager.getInstance().setRuntimeLicense(licenceFile);
          return this;
        }
        catch (LicenseException lEx) {
          //A wrapped FileNotFoundException means the file is missing, not that the licence is bad
          if (isCausedBy(lEx, FileNotFoundException.class)) {
            throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory, in the classpath or beneath IO_HOME [" + IO_HOME + "]");
          }
          else {
            throw lEx;
          }
        }
        catch (IOException ioEx) {
          //A wrapped FileNotFoundException means the file is missing, not that the licence is bad
          if (isCausedBy(ioEx, FileNotFoundException.class)) {
            throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory, in the classpath or beneath IO_HOME [" + IO_HOME + "]");
          }
          else {
            throw ioEx;
          }
        }
      }
      else {
        throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory or in the classpath. You may wish to set the environment variable IO_HOME to point to your C24 installation.");
      }
    }
    else {
      throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory or in the classpath. You may wish to set the environment variable IO_HOME to point to your C24 installation.");
    }
  }

  public C24 withLicence(InputStream licenceStream)
      throws LicenseException, IOException {
    RuntimeManager.getInstance().setRuntimeLicense(licenceStream);
    return this;
  }

  public static C24 init() {
    return new C24();
  }

  /**
   * One Source per reader or stream, kept between parse calls so each call continues where the
   * last stopped. The entry is dropped once the source is no longer ready.
   */
  private static volatile Map<Object, Source> sources = new ConcurrentHashMap<>();

  /**
   * <p>Reads the next object of the given type from the supplied reader, using the model's default source.
   * The source is kept between calls on the same reader, so repeated calls read successive objects.</p>
   *
   * @param type   the type of data to parse
   * @param reader for reading textual data
   * @return the parsed object, or null if there is nothing more to read
   */
  public static <T extends ComplexDataObject> T parse(final Class<T> type, final Reader reader)
      throws IOException {
    final T obj;
    try {
      // The type needs an accessible no-argument constructor. The instance is only used to reach
      // its model and type.
      obj = type.newInstance();
    }
    catch (InstantiationException e) {
      throw new RuntimeException("Failed to create ComplexDataObject", e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Failed to create ComplexDataObject", e);
    }

    Source source = sources.get(reader);
    if (source == null) {
      // Locking on the caller's reader with a second lookup makes concurrent first calls share one
      // Source instead of each creating one.
      synchronized (reader) {
        source = sources.get(reader);
        if (source == null) {
          source = obj.getModel().source();
          source.setReader(reader);
          sources.put(reader, source);
        }
      }
    }
    // Reads from the same reader are serialised, since a Source keeps the read position.
    synchronized (source) {
      try {
        // An exhausted source gives null, which marks the end of input for the caller.
        if (!source.ready()) {
          return null;
        }
        //noinspection unchecked
        return (T) source.readObject(obj.getType().getNullDefiningElementDecl());
      }
      finally {
        // This runs after errors too, so an exhausted source never stays in the map. A later call
        // on the same reader starts a new Source.
        if (!source.ready()) {
          sources.remove(reader);
        }
      }
    }
  }

  /**
   * <p>Reads the next object of the given type from the supplied stream, using the model's default source.
   * The source is kept between calls on the same stream, so repeated calls read successive objects.</p>
   *
   * @param type   the type of data to parse
   * @param stream for reading binary data
   * @return the parsed object, or null if there is nothing more to read
   */
  public static <T extends ComplexDataObject> T parse(final Class<T> type, final InputStream stream)
      throws IOException {
    final T obj;
    try {
      obj = type.newInstance();
    }
    catch (InstantiationException e) {
      throw new RuntimeException("Failed to create ComplexDataObject", e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Failed to create ComplexDataObject", e);
    }

    // Same caching and locking as the Reader variant, keyed by the stream.
    Source source = sources.get(stream);
    if (source == null) {
      synchronized (stream) {
        source = sources.get(stream);
        if (source == null) {
          source = obj.getModel().source();
          source.setInputStream(stream);
          sources.put(stream, source);
        }
      }
    }
    synchronized (source) {
      try {
        if (!source.ready()) {
          return null;
        }
        //noinspection unchecked
        return (T) source.readObject(obj.getType().getNullDefiningElementDecl());
      }
      finally {
        if (!source.ready()) {
          sources.remove(stream);
        }
      }
    }
  }

  /**
   * One manager per thread, so a listener added in validateFully only sees events from that
   * thread's validation.
   */
  private final static ThreadLocal<ValidationManager> manager = new ThreadLocal<ValidationManager>() {
    @Override
    protected ValidationManager initialValue() {
      return new ValidationManager();
    }
  };

  /**
   * <p>Validates the object with the current thread's
   * <a href="../../../../biz/c24/io/api/data/ValidationManager.html">ValidationManager</a>
   * and collects all failure events in one pass.
   * </p>
   * <p><code>
   * ValidationEvent[] events = C24.validateFully(Object);
   * </code>
   * </p>
   *
   * @param obj The ComplexDataObject to the validated
   * @return List of failure events - returns null if the object is valid
   */
  public static <T extends ComplexDataObject>
  ValidationEvent[] validateFully(T obj) {
    ValidationEventCollector vec = new ValidationEventCollector();

    //Get a reference to the current Validation Manager
    ValidationManager mgr = manager.get();
    // The collector is registered only for this call and removed in finally, so events never pile
    // up across calls.
    mgr.addValidationListener(vec);

    try {
      // A valid object gives null, not an empty array.
      if (manager.get().validateByEvents(obj)) {
        return null;
      }
      return vec.getFailEvents();
    }
    finally {
      mgr.removeValidationListener(vec);
    }
  }

  public static <T extends ComplexDataObject>
  void validate(T obj)
      throws ValidationException {
    manager.get().validateByException(obj);
  }

  public static <T extends ComplexDataObject>
  boolean isValid(T obj) {
    // Only ValidationException counts as invalid. Other exceptions from validation propagate.
    try {
      validate(obj);
      return true;
    }
    catch (ValidationException vEx) {
      // Invalid object
    }
    return false;
  }

  /**
   * <p>Transform a source data structure to a target data structure.</p>
   * <p>This is executed as a one to one transformation expecting only one input and one output.
   * If multiple outputs are generated, only the first will be returned.</p>
   * <p>If multiple inputs are required, or you want to do more than 1 to 1 transformation, you will
   * need to use the low level API functionality.</p>
   *
   * @param input     Input data object
   * @param transform Transformation to be applied
   * @param <T>       Class of the input, inferred from the parameter passed in.
   * @param <S>       Class of the output, inferred from the return type.
   * @return the transformed object or null if nothing is produced by the transformation.
   * @throws biz.c24.io.api.data.ValidationException If the input data is invalid.
   */
  public static <S, T>
  S transform(T input, Transform transform)
      throws ValidationException {
    // One input in one row. Of the result, only the first object of the first row is used.
    Object transformedObj[][] = transform.transform(new Object[][]{{input}});

    //Only return null if we can't find anything!
    if (transformedObj == null || transformedObj[0] == null || transformedObj[0].length <= 0) {
      return null;
    }
    else {
      //side-step the compiler because we know that the object is correct.
      return (S) transformedObj[0][0];
    }
  }

  /**
   * One SdoSource and one SdoSink, shared by every caller and thread and also used by C24Reader.
   */
  private static SdoSource sdoSource = new SdoSource();
  private static SdoSink sdoSink = new SdoSink();

  /**
   * <p>Turns the {@link biz.c24.io.api.data.ComplexDataObject} into a {@link biz.c24.io.api.data.SimpleDataObject}.</p>
   *
   * @param cdo
   * @return SimpleDataObject
   * @throws IOException              on I/O error
   */
  public static <S extends SimpleDataObject, C extends ComplexDataObject> S toSdo(final C cdo)
      throws IOException {
    return (S) sdoSink.writeToSdo(cdo);
  }

  /**
   * <p>Turns the {@link biz.c24.io.api.data.SimpleDataObject} into a {@link biz.c24.io.api.data.ComplexDataObject}.</p>
   *
   * @param sdo
   * @return ComplexDataObject
   * @throws IOException on I/O error
   */
  public static <S extends SimpleDataObject, C extends ComplexDataObject> C toCdo(final S sdo)
      throws IOException {
    return (C) sdoSource.readFromSdo(sdo);
  }

  /**
   * <p>Write the {@link biz.c24.io.api.data.ComplexDataObject} to the supplied <code>writer</code>
   * using the model's default sink.</p>
   *
   * @param obj    the data to write
   * @param writer to write with
   * @throws IOException on I/O error
   */
  public static <T extends ComplexDataObject> void write(final T obj, final Writer writer)
      throws IOException {
    // Locking on the writer keeps concurrent writes to the same writer from interleaving. Each
    // call gets its sink from the model.
    synchronized (writer) {
      Sink sink = obj.getModel().sink();
      sink.setWriter(writer);
      sink.writeObject(obj);
    }
  }

  /**
   * <p>Write the {@link biz.c24.io.api.data.ComplexDataObject} to the supplied <code>stream</code>
   * using the model's default sink.</p>
   *
   * @param obj    the data to write
   * @param stream to write with
   * @throws IOException on I/O error
   */
  public static <T extends ComplexDataObject> void write(final T obj, final OutputStream stream)
      throws IOException {
    write(obj, stream, obj.getModel().sink());
  }

  /**
   * Helper to make writing simpler which doesn't require you to get the sink and set the
   * stream yourself.
   *
   * @param obj    the object to output
   * @param stream the stream to use
   * @param format the format to use
   * @param <T>    The type of the supplied <code>obj</code>
   * @throws IOException on I/O error
   */
  public static <T extends ComplexDataObject> void write(final T obj, final OutputStream stream, final Format format)
      throws IOException {
    write(obj, stream, format.getSink());
  }

  private static <T extends ComplexDataObject> void write(final T obj, final OutputStream stream, final Sink sink)
      throws IOException {
    // Same per-destination locking for streams. The sink is bound to the stream inside the lock.
    synchronized (stream) {
      sink.setOutputStream(stream);
      sink.writeObject(obj);
    }
  }

  /**
   * Supported formats, each supplying its own Source and Sink.
   */
  public enum Format {
    XML {
      @Override
      public Sink getSink() {
        return new XMLSink();
      }

      @Override
      public Source getSource() {
        return with(new XMLSource());
      }

      public XMLSource with(XMLSource source) {
        return source;
      }
    },
    JSON {
      @Override
      public Sink getSink() {
        return new JsonSink();
      }

      @Override
      public Source getSource() {
        return new JsonSource();
      }
    },
    BINARY {
      @Override
      public Sink getSink() {
        return new BinarySink();
      }

      @Override
      public Source getSource() {
        return new BinarySource();
      }
    },
    TAG_VALUE {
      @Override
      public Sink getSink() {
        return new TagValuePairSink();
      }

      @Override
      public Source getSource() {
        // Tag-value is write-only: getSink works, while getSource always throws.
        throw new RuntimeException("Reading tag-value pairs is not currently supported.");
      }
    },
    TEXT {
      @Override
      public Sink getSink() {
        return new TextualSink();
      }

      @Override
      public Source getSource() {
        return new TextualSource();
      }
    };

    public abstract Source getSource();

    public abstract Sink getSink();
  }

  /**
   * The entry point for the writing API.
   *
   * @param obj the {@link ComplexDataObject} to write
   * @return C24Writer
   */
  public static <T extends ComplexDataObject> C24Writer<T> write(T obj) {
    return new C24Writer<T>(obj);
  }

  /**
   * The entry point for the writing API.
   *
   * @param sdo the {@link SimpleDataObject} to write
   * @return C24Writer
   * @throws IOException
   */
  public static <S extends SimpleDataObject, T extends ComplexDataObject> C24Writer<T> write(S sdo)
      throws IOException {
    // The SDO is turned into its ComplexDataObject first, so the writer always works on a CDO.
    SdoSource source = new SdoSource();
    return new C24Writer<T>((T) source.readFromSdo(sdo));
  }

  /**
   * Utility for handling writing of {@link ComplexDataObject}s.
   */
  static public class C24Writer<T extends ComplexDataObject> {
    /**
     * A null format means the model's own sink. A null encoding leaves the sink's encoding
     * untouched.
     */
    private Format format = null;
    private String encoding = null;
    private T obj;

    private C24Writer(T obj) {
      this.obj = obj;
    }

    /**
     * Sets the format for writing the data.
     *
     * @param format
     * @return C24Writer
     */
    public C24Writer<T> as(Format format) {
      this.format = format;
      return this;
    }

    /**
     * Sets the encoding for writing the data.
     *
     * @param encoding the name of a character set encoding
     * @return C24Writer
     */
    public C24Writer<T> using(String encoding) {
      // Checking here makes an unsupported name fail when configured, not midway through a write.
      // Charset.isSupported also throws for an illegal or null name.
      if (!Charset.isSupported(encoding)) {
        throw new UnsupportedCharsetException(encoding);
      }
      this.encoding = encoding;
      return this;
    }

    private Sink getSink() {
      Sink sink = (format == null ? obj.getModel().sink() : format.getSink());
      return sink;
    }

    /**
     * Writes the data to the supplied OutputStream
     *
     * @param stream
     * @throws IOException
     */
    public void to(OutputStream stream)
        throws IOException {
      Sink sink = getSink();
      // The sink is bound before the lock is taken, so only the write itself is serialised per
      // stream.
      sink.setOutputStream(stream);
      synchronized (stream) {
        to(sink);
      }
    }

    /**
     * Writes the data to the supplied Writer
     *
     * @param writer
     * @throws IOException
     */
    public void to(Writer writer)
        throws IOException {
      Sink sink = getSink();
      sink.setWriter(writer);
      synchronized (writer) {
        to(sink);
      }
    }

    /**
     * Writes the data to the supplied <code>File</code>
     *
     * @param file the file to write to
     * @throws IOException
     */
    public void to(File file)
        throws IOException {
      OutputStream stream = new FileOutputStream(file);
      to(stream);
      stream.close();
    }

    /**
     * Write the data to the supplied <code>Sink</code>
     *
     * @param sink
     * @throws IOException
     */
    public void to(Sink sink)
        throws IOException {
      // The encoding is applied to whatever sink is passed, including one supplied by the caller.
      if (encoding != null) {
        sink.setEncoding(encoding);
      }
      sink.writeObject(obj);
    }
  }

  /**
   * The entry point for the reading API.
   *
   * @param clazz the Class of the object to read
   * @param <T>   the type of object to read
   * @return C24Reader
   */
  public static <T> C24Reader<T> parse(Class<? extends T> clazz) {
    return new C24Reader<T>(clazz);
  }

  /**
   * Preprocess data
   */
  public interface PreProcessor {
    String preprocess(String message);

    PreProcessor SwiftCleaner = new PreProcessor() {
      public String preprocess(String message) {
        // Every run of CR and LF characters becomes one CRLF, so "a\n\nb" becomes "a\r\nb" and
        // blank lines disappear.
        message = message.replaceAll("[\\r\\n]+", "\r\n");
        //Unless the message already ends with -}, strip any dots that follow a -}
        if (!message.endsWith("-}")) {
          // Example: "x-}..{" becomes "x-}{". The test is on the whole message, so a message
          // ending in -} keeps all its dots.
          message = message.replaceAll("-}[.]+", "-}");
        }
        return message;
      }
    };
  }

  public static class C24Reader<T> {
    private Format format;
    private String encoding;
    private ComplexDataObject obj;
    private PreProcessor preProcessor = null;
    private boolean convertToSdo = false;

    protected C24Reader(C24Reader<T> src) {
      this.format = src.format;
      this.encoding = src.encoding;
      this.obj = src.obj;
    }

    /**
     * For a SimpleDataObject class, a throwaway instance names its ComplexDataObject class, which
     * is what gets parsed, and convertToSdo turns the result back. Both classes need accessible
     * no-argument constructors.
     */
    private C24Reader(Class<? extends T> clazz) {
      format = null;
      encoding = null;
      try {
        if (SimpleDataObject.class.isAssignableFrom(clazz)) {
          convertToSdo = true;
          @SuppressWarnings("unchecked")
          Class<? extends ComplexDataObject> cdoClazz = (Class<? extends ComplexDataObject>) Class.forName(((SimpleDataObject) clazz.newInstance()).getComplexDataObjectName());
          obj = cdoClazz.newInstance();
        }
        else {
          obj = (ComplexDataObject) clazz.newInstance();
        }
      }
      catch (InstantiationException e) {
        throw new RuntimeException("Failed to create ComplexDataObject", e);
      }
      catch (IllegalAccessException e) {
        throw new RuntimeException("Failed to create ComplexDataObject", e);
      }
      catch (ClassNotFoundException e) {
        throw new RuntimeException("Failed to create ComplexDataObject", e);
      }
    }

    /**
     * Sets the format for reading the data.
     *
     * @param format
     * @return C24Reader
     */
    public C24Reader<T> as(Format format) {
      this.format = format;
      return this;
    }

    /**
     * Sets the encoding for reading the data.
     *
     * @param encoding the name of a character set encoding
     * @return C24Reader
     */
    public C24Reader<T> using(String encoding) {
      if (!Charset.isSupported(encoding)) {
        throw new UnsupportedCharsetException(encoding);
      }
      this.encoding = encoding;
      return this;
    }

    /**
     * Sets an optional preProcessor to allow cleanup of messages prior to processing.
     *
     * @param preProcessor
     * @return C24Reader
     */
    public C24Reader<T> preprocess(PreProcessor preProcessor) {
      this.preProcessor = preProcessor;
      return this;
    }

    /**
     * A null format means the model's default source. A Format creates a new source on each call.
     */
    private Source getSource() {
      return (format == null ? obj.getModel().source() : format.getSource());
    }

    /**
     * Reads the data from the supplied <code>stream</code>
     *
     * @param stream the stream to read from
     * @return The created object graph.
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public T from(InputStream stream)
        throws IOException {
      if (preProcessor != null) {
        // A preprocessor works on text, so the bytes are decoded first, using the platform default
        // charset when no encoding is set, and read to the end by from(Reader).
        return from(encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding));
      }
      else {
        Source source = getSource();
        source.setInputStream(stream);
        return from(source);
      }
    }

    /**
     * Reads the data from the supplied <code>reader</code>
     *
     * @param reader the reader to read from
     * @return The created object graph.
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public T from(Reader reader)
        throws IOException {
      if (preProcessor != null) {
        StringBuffer buffer = new StringBuffer();
        // The whole reader is read, to its end, as the message.
        char[] chars = new char[1024];
        int count;
        while ((count = reader.read(chars)) != -1) {
          buffer.append(chars, 0, count);
        }
        // from(String) applies the preprocessor, so it runs exactly once.
        return from(buffer.toString());
      }
      else {
        Source source = getSource();
        source.setReader(reader);
        return from(source);
      }
    }

    /**
     * Reads the data from the supplied <code>message</code> text.
     *
     * @param message the message to read from
     * @return The created object graph.
     * @throws IOException
     */
    public T from(String message)
        throws IOException {
      // Without a preprocessor, this goes through from(Reader), which then reads straight from the
      // source.
      if (preProcessor != null) {
        Source source = getSource();
        source.setReader(new StringReader(preProcessor.preprocess(message)));
        return from(source);
      }
      else {
        return from(new StringReader(message));
      }
    }

    /**
     * Reads the data from the supplied <code>File</code>, falling back to the classpath
     *
     * @param file the file to read from
     * @return The created object graph.
     * @throws IOException
     */
    public T from(File file)
        throws IOException {
      // A file missing on disk is looked up on the classpath by the same path. A relative path
      // resolves against this class's package, and a leading slash against the classpath root.
      if (file.exists()) {
        try (InputStream fileStream = new FileInputStream(file)) {
          return from(fileStream);
        }
      }
      else {
        InputStream stream = getClass().getResourceAsStream(file.getPath());
        if (stream != null) {
          try (InputStream resourceStream = stream) {
            return from(resourceStream);
          }
        }
        else {
          throw new FileNotFoundException("Unable to open file " + file.getPath() + " either from the filesystem or classpath");
        }
      }
    }

    /**
     * Reads the data from the supplied source.
     *
     * @param source the Source to read from
     * @return The created object graph.
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public T from(Source source)
        throws IOException {
      // The encoding is set before reading starts.
      if (encoding != null) {
        source.setEncoding(encoding);
      }
      ComplexDataObject cdo = source.readObject(obj.getType().getNullDefiningElementDecl());
      // SDO requests are converted through the shared sdoSink.
      if (!convertToSdo) {
        return (T) cdo;
      }
      else {
        return (T) sdoSink.writeToSdo(cdo);
      }
    }
  }
}
