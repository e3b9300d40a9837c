package org.apache.kafka.common.group

import java.io.{ByteArrayOutputStream, IOException}
import java.util.concurrent.TimeUnit

/**
  * Runs a command and returns its output (stderr merged in); a non-zero exit throws.
  */
object ShellUtils {

  /**
    * @param env entries added to the environment, or null
    * @param timeout in ms; 0 waits without limit
    */
  def execCommand(env: java.util.Map[String, String], cmd: Array[String], timeout: Long): String = {
    val builder = new ProcessBuilder(cmd: _*).redirectErrorStream(true)
    if (env != null) builder.environment().putAll(env)
    val process = builder.start()
    val output = new ByteArrayOutputStream()
    val reader = new Thread(() => process.getInputStream.transferTo(output))
    reader.start()
    if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
      throw new IOException(s"Command timed out after $timeout ms: ${cmd.mkString(" ")}")
    }
    val exitCode = process.waitFor()
    reader.join()
    if (exitCode != 0) {
      throw new IOException(s"Command exited with $exitCode: ${cmd.mkString(" ")}. Output: $output")
    }
    output.toString
  }
}
