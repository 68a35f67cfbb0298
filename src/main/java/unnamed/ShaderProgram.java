package unnamed;

import java.io.InputStream;
import java.util.Scanner;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;

/**
 * Shader program creating class and shader compiler.
 * <p>
 * Reads {@literal <programName>.glsl} files, compiles the shaders in them and links them into one program.
 */
public final class ShaderProgram {
  private int programId;

  /**
   * Loads the shader program and compiles all shaders within the program.
   *
   * @param programName name of the program
   */
  @SuppressWarnings("ConstantConditions")
  public ShaderProgram(String programName) {
    // Allocate buffers for matrices
    Vector3.allocateFloatBuffer(16);
    Vector3.allocateFloatBuffer(9);

    // Create the program
    programId = GL20.glCreateProgram();

    // Read the text file and split the different shader programs
    InputStream is = getClass().getResourceAsStream("/res/shaders/" + programName + ".glsl");
    if(is == null) throw new RuntimeException("Shader source file " + programName + " not found!");
    try(Scanner sc = new Scanner(is)) {
      // The "\\Z" delimiter reads the whole file at once. The file is then split at lines starting
      // with "----- ". Part 0 is always the vertex shader.
      final String[] code = sc.useDelimiter("\\Z").next().split("(?m)^----- ");
      final StringBuilder currentCode = new StringBuilder();

      // Compile the required shader programs
      int type;
      compileShader(programName, code[0], GL20.GL_VERTEX_SHADER);
      for(int i = 1; i < code.length; i++) {
        type = 0;
        // Only the first two characters after the marker are checked. A section shorter than two
        // characters throws StringIndexOutOfBoundsException.
        if     (code[i].substring(0, 2).toLowerCase().startsWith("f")) type = GL20.GL_FRAGMENT_SHADER;
        else if(code[i].substring(0, 2).toLowerCase().startsWith("g")) type = GL32.GL_GEOMETRY_SHADER;
        else if(code[i].substring(0, 2).toLowerCase().equals    ("tc")) throw new RuntimeException("Tesselation shader not supported right now!");
        else if(code[i].substring(0, 2).toLowerCase().equals    ("te")) throw new RuntimeException("Tesselation shader not supported right now!");

        else throw new RuntimeException("No shader type id (----- f/g) in shader file " + programName);
        // The newlines of all earlier sections are accumulated as padding, so the line numbers in
        // compiler errors match the lines of the .glsl file.
        appendNewlines(currentCode, code[i - 1]);
        // The text up to the first newline is the type tag, so it is cut off. A section without a
        // newline makes indexOf return -1, and substring then throws.
        compileShader(programName, currentCode + code[i].substring(code[i].indexOf('\n')), type);
      }
    }

    // Link the program
    GL20.glLinkProgram(programId);
    if(GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == 0)
      throw new RuntimeException(GL20.glGetProgramInfoLog(programId,
              GL20.glGetProgrami(programId, GL20.GL_INFO_LOG_LENGTH)));

    // Look up the uniform matrix locations
    GL20.glGetUniformLocation(programId, "pMatrix");
    GL20.glGetUniformLocation(programId, "vMatrix");
    GL20.glGetUniformLocation(programId, "mMatrix");
    GL20.glGetUniformLocation(programId, "nMatrix");
  }

  /** Appends the same number of new lines to the shader string builder like the given string contains new lines. */
  private static void appendNewlines(StringBuilder sb, String s) {
    for(int i = 0; i < s.length(); i++)
      if(s.charAt(i) == '\n')
        sb.append('\n');
  }

  public final int getProgramId() {
    return programId;
  }

  /** Compiles the given shader of the selected program and attaches it to the shader program ID. */
  private void compileShader(String programName, String code, int shaderType) {
    int shaderId = GL20.glCreateShader(shaderType);
    GL20.glShaderSource(shaderId, code);
    GL20.glCompileShader(shaderId);
    // The log is read before the status is checked, so warnings from a successful compile still
    // get printed.
    String log = GL20.glGetShaderInfoLog(shaderId, GL20.glGetShaderi(shaderId, GL20.GL_INFO_LOG_LENGTH));
    if(GL20.glGetShaderi(shaderId, GL20.GL_COMPILE_STATUS) == 0) {
      GL20.glDeleteShader(shaderId);
      throw new RuntimeException("Shader " + programName + " not compiled: " + log);
    }
    if(!log.isEmpty())
      System.err.println(programName + ": " + log);
    GL20.glAttachShader(programId, shaderId);
    // Only flagged for deletion: the shader lives on while it is attached to the program.
    GL20.glDeleteShader(shaderId);
  }
}
