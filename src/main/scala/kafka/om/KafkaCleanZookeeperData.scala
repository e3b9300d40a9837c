/*
 * Command-line tool that removes one broker's registration znode from ZooKeeper, and also the
 * controller znode when that broker is the current controller. main reads five positional
 * arguments, builds the client through OmUtil and calls deleteEphemeralNode. It then closes the
 * client and exits with exitCode, which becomes 1 on any thrown error.
 */
package kafka.om

import kafka.utils.Logging
import kafka.zk.{BrokerIdZNode, KafkaZkClient, ZkVersion}

object KafkaCleanZookeeperData extends Logging {

  val argsCount = 5

  var kafkaZkClient: KafkaZkClient = null

  var exitCode = 0

  /**
    * The main entry point.
    */
  def main(args: Array[String]): Unit = {
    logger.info(msgWithLogIdent(s"Agrs: ${args.mkString(" ")}"))

    // With too few arguments the tool exits with status 1 before connecting; arguments beyond the
    // fifth are ignored.
    if (args.length < argsCount) {
      println("ERROR: args count is invalid.")
      System.exit(1)
    }

    try {
      val zkConnect: String = args(0)
      val zkSessionTimeoutMs: Int = args(1).toInt
      val zkConnectionTimeoutMs: Int = args(2).toInt
      val zkEnableSecureAcls: Boolean = args(3).toBoolean
      val zkDeleteNode: Int = args(4).toInt

      kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls,
        zkSessionTimeoutMs, zkConnectionTimeoutMs)

      deleteEphemeralNode(kafkaZkClient, zkDeleteNode)

    } catch {
      case e1: Throwable => {
        fatal(s"Clean Kafka metadata error.", e1)
        exitCode = 1
      }
    } finally {
      if (kafkaZkClient != null) {
        kafkaZkClient.close()
      }
      // This runs after the catch, so the process exits with 0 on success and 1 after any failure.
      System.exit(exitCode)
    }
  }

  /**
    * Delete ephemeral node of broker
    */
  private def deleteEphemeralNode(kafkaZkClient: KafkaZkClient, node: Int): Unit = {
    val toBeDeletedBrokerPath = BrokerIdZNode.path(node)
    if (!kafkaZkClient.pathExists(toBeDeletedBrokerPath)) {
      logger.info(msgWithLogIdent(s"EphemeralBrokerNode $toBeDeletedBrokerPath doesn't exist."))
    }
    else {
      logger.info(msgWithLogIdent(s"Delete ephemeralBrokerNode $toBeDeletedBrokerPath"))
      kafkaZkClient.deletePath(toBeDeletedBrokerPath)
    }

    // The controller is checked whether or not the broker znode existed, and MatchAnyVersion
    // deletes the controller znode regardless of its version.
    kafkaZkClient.getControllerId match {
      case Some(controllerId) if controllerId == node =>
        logger.info(msgWithLogIdent(s"BrokerId is equal to controllerId, delete it."))
        kafkaZkClient.deleteController(ZkVersion.MatchAnyVersion)
      case _ =>
    }
  }

}
