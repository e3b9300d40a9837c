/*
 * Command-line check that connects to a broker's JMX endpoint and reads the LogDirectoryOffline
 * gauge for each directory in a comma-separated list. For each directory it raises or clears an
 * alarm. A failure while connecting or reading an attribute stops the loop and sets exit code 1,
 * and the process always exits from the finally block.
 */
package kafka.om

import javax.management.ObjectName

import com.huawei.bigdata.om.controller.api.extern.monitor.JMXUtil
import kafka.utils.{CoreUtils, Logging}

object checkLogDirsStatus extends Logging {
  val ALARM_ID = "38008"
  val ALARM_LEVEL = 2
  val ARG_COUNT = 4
  /**
   * Kept as a field so the finally block can close it. It stays null if getJMXConnector throws.
   */
  var connector: javax.management.remote.JMXConnector = null
  var mbeanConn: javax.management.MBeanServerConnection = null
  var exitCode = 0

  def main(args: Array[String]): Unit = {
    // Check parameters.
    // Parameters: ipMode jmxUrl logDirs hostName.
    if (args.length != ARG_COUNT) {
      error("ERROR: args count is invalid. Current args counts is " + args.length + ", expected count is " + ARG_COUNT)
      System.exit(1)
    }

    try {
      val ipMode = args(0)
      val connectJMXURL = OmUtil.formatJmxUrl(args(1), ipMode)
      val logDirs = args(2)
      val host = args(3)

      // Create MBeanServerConnection
      connector = JMXUtil.getJMXConnector(connectJMXURL)
      mbeanConn = connector.getMBeanServerConnection()

      CoreUtils.parseCsvList(logDirs).foreach(dir => {
        // For example, dir /data1/kafka gives logDirectory="/data1/kafka" inside the object name.
        val mbeanObj: ObjectName = new ObjectName("kafka.log:type=LogManager,name=LogDirectoryOffline,logDirectory=\"" + dir + "\"")
        val attributeValue: Object = mbeanConn.getAttribute(mbeanObj, "Value")
        val kafkaServiceName = System.getenv("KAFKA_SERVICE_NAME")
        val location = "%s;Broker;%s;%s".format(kafkaServiceName, host, dir)
        // A nonzero gauge raises the alarm with state 0, and zero clears it with state 1.
        if (!attributeValue.equals(0)) {
          val addition = "The " + dir + " is offline, please check the disk."
          try {
            OmUtil.sendAlarm(ALARM_ID, 0, ALARM_LEVEL, location, addition);
          } catch {
            // A failed send is only logged, so the other directories are still checked.
            case e: Throwable => warn("Fail to send alarm: " + addition, e)
          }
        } else {
          val addtition = "The " + dir + " is online now."
          try {
            OmUtil.sendAlarm(ALARM_ID, 1, ALARM_LEVEL, location, addtition);
          } catch {
            case e: Throwable => warn("Fail to recover alarm: " + addtition, e)
          }
        }
      }
      )
    } catch {
      case e: Throwable =>
        error("Fail to check Broker start complete.", e)
        exitCode = 1
    } finally {
      if (connector != null) connector.close()
      System.exit(exitCode)
    }
  }
}
