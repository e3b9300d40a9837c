/*
 * A command-line tool that connects to ZooKeeper, reads every registered broker and prints a table
 * of broker ID and host. main parses the required --zookeeper option, exits early for no arguments
 * or --help, then queries and prints, closing the client in all cases.
 */
package kafka.om

import joptsimple.OptionParser
import kafka.zk.KafkaZkClient
import org.apache.kafka.server.util.CommandLineUtils

/**
  * This is a command tool .The tool would print the brokers info include BrokerId,IP_Address.
  *
  */
object MonitorBrokerInfo {

  var kafkaZkClient: KafkaZkClient = null

  // Only used for ZK
  val zkSessionTimeoutMs: Int = 30000
  val zkConnectionTimeoutMs: Int = 30000

  def main(args: Array[String]): Unit = {
    val parser = new OptionParser()
    val zkConnectOpt = parser.accepts("zookeeper", "REQUIRED: The connection string for the zookeeper connection in the form " +
      "host:port. Multiple URLS can be given to allow fail-over.").withRequiredArg().describedAs("urls").ofType(classOf[String])
    parser.accepts("help", "Print usage information.")
    // With no arguments at all, the usage text is printed and the process exits before parsing.
    if (args.length == 0) {
      CommandLineUtils.printUsageAndExit(parser, "Print the broker info.")
    }
    val options = parser.parse(args: _*)

    if (options.has("help")) {
      parser.printHelpOn(System.out)
      System.exit(0)
    }

    CommandLineUtils.checkRequiredArgs(parser, options, zkConnectOpt)
    val zkConnect = options.valueOf(zkConnectOpt)

    try {
      kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, isSecure = false, zkSessionTimeoutMs, zkConnectionTimeoutMs)
      val brokersInfo = kafkaZkClient.getAllBrokersInCluster
      println("Broker_ID     IP_Address")
      println("--------------------------")
      for (broker <- brokersInfo) {
        val id: Int = broker.id
        // Only the first endpoint's host is shown, with any double quotes removed.
        val host: String = broker.endPoints.head.host
        println("  %-12s%s".format(id, host.replace("\"", "")))
      }
    } catch {
      // Errors are printed rather than rethrown; kafkaZkClient stays null if initialization
      // failed, which is why the finally block checks it.
      case t: Throwable =>
        println("Exiting due to: %s.".format(t.getMessage))
    } finally {
      if (kafkaZkClient != null)
        kafkaZkClient.close()
    }
  }

}
