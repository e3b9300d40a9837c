/*
 * Builds a ZooKeeper client with a SASL check, sends alarms through a shell script, and rewrites
 * JMX and ZooKeeper connection strings so hosts containing colons are bracketed. The methods are
 * independent of each other and share no state beyond the logger.
 */
package kafka.om

import kafka.utils.Logging
import org.apache.kafka.common.KafkaException

object OmUtil extends Logging {

  import org.apache.kafka.common.security.JaasUtils
  import org.apache.kafka.common.utils.Time
  import org.apache.zookeeper.client.ZKClientConfig
  import kafka.zk.KafkaZkClient

  def initKafkaZkClient(zkConnect: String,
                        isSecure: Boolean,
                        sessionTimeoutMs: Int = 60000,
                        connectionTimeoutMs: Int = 60000,
                        maxInFlightRequests: Int = Int.MaxValue,
                        time: Time = Time.SYSTEM,
                        metricGroup: String = "kafka.om",
                        metricType: String = "SessionExpireListener",
                        name: Option[String] = None): KafkaZkClient = {
    try {
      // Secure mode needs JAAS-based ZooKeeper SASL; if isSecure is set without it, a
      // SecurityException is thrown.
      val secureAclsEnabled = JaasUtils.isZkSaslEnabled && isSecure
      if (isSecure && !secureAclsEnabled) {
        throw new SecurityException("zkEnableSecureAcls is true, but the verification of the JAAS login file failed.")
      }
      info("Init OmKafkaZkClient with %s %s %s %s.".format(zkConnect, isSecure, sessionTimeoutMs, connectionTimeoutMs))
      KafkaZkClient(zkConnect, isSecure, sessionTimeoutMs, connectionTimeoutMs, maxInFlightRequests, time, "OmUtil", new ZKClientConfig, metricGroup, metricType)
    } catch {
      // Every failure, including the SecurityException above, is logged as fatal and then rethrown
      // unchanged.
      case t: Throwable =>
        fatal("Fatal error during init KafkaZkClient.", t)
        throw t
    }
  }

  def sendAlarm(alarmId : String,
                alarmType: Int,
                alarmLevel: Int,
                location: String,
                addition: String = null,
                moc: String = System.getenv("KAFKA_SERVICE_NAME"),
                cause: String = "''",
                time: String = "''"): Unit = {
    // Only location and addition are shell-quoted; the other fields go into the bash command as
    // given.
    var alarm = "%s %d %d %s %s %s Broker %s".format(alarmId, alarmType, alarmLevel, cause, time, moc, shellQuote(location))
    if(addition != null) {
      alarm = "%s %s".format(alarm, shellQuote(addition))
    }
    info("To send Alarm : $NODE_AGENT_HOME/bin/supressionSendAlarm.sh " + alarm)
    import org.apache.kafka.common.group.ShellUtils
    // bash -c is used so that $NODE_AGENT_HOME expands from the process environment.
    val cmd = Array[String]("bash", "-c", ("$NODE_AGENT_HOME/bin/supressionSendAlarm.sh " + alarm))
    ShellUtils.execCommand(null, cmd, 0)
    info("Alarm sent.")
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into '"'"', so a'b becomes
   * 'a'"'"'b'. A null value becomes the text null.
   */
  private def shellQuote(value: String): String = {
    "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'"
  }

  def formatJmxUrl(connectUrl: String, ipMode: String = "IPV4"): String = {
    val uriParseExp = """^(.*)://\[?([0-9a-zA-Z\-%._:]*)\]?:(-?[0-9]+)/(.*)""".r
    val formattedUrl = ipMode match {
      case "IPV6" =>
        connectUrl match {
          case uriParseExp(prefix, ip, port, service) =>
            if (ip.contains(":")) {
              prefix + "://[" + ip + "]:" + port + "/" + service
            } else {
              connectUrl
            }
          // In IPV6 mode a URL that doesn't match the pattern is an error; other modes return it
          // untouched.
          case _ =>
            throw new KafkaException(s"Format jmxUrl ${connectUrl} failed with ipv6.")
        }
      case _ => connectUrl
    }
    info(s"JmxUrl has been formatted. Current JmxUrl is ${formattedUrl}.")
    formattedUrl
  }

  def formatZkUrl(zkUrl: String): String = {
    if(zkUrl.contains("/")) {
      // Splits at the last slash, so h1:2181,h2:2181/kafka keeps /kafka as the suffix.
      val regex = """^(.*)/(.*)""".r
      zkUrl match {
        case regex(ipAndPort, service) =>
          println(ipAndPort)
          "%s/%s".format(formatIpAndPort(ipAndPort), service)
        case _ => zkUrl
      }
    } else {
      formatIpAndPort(zkUrl)
    }
  }

  def formatIpAndPort(ipAndPorts: String): String = {
    // Each comma-separated entry splits at its last colon, so fe80::1:2181 becomes [fe80::1]:2181.
    // Entries without a colon pass through unchanged.
    val parseExp = """^(.*):(.*)""".r
    ipAndPorts.split(",").map(ipAndPort => {
      ipAndPort match {
        case parseExp(ip, port) =>
          if(ip.contains(":")) {
            "[%s]:%s".format(ip, port)
          } else {
            ipAndPort
          }
        case _ => ipAndPort
      }
    }).mkString(",")
  }
}
