/*
 * Command-line check that connects to ZooKeeper, reads the registered broker ids and the
 * controller id, and exits with status 1 if no broker is registered, the controller id is not in
 * that list, or any step throws; otherwise it exits with 0.
 */
package kafka.om

import kafka.utils._
import kafka.zk.KafkaZkClient
import org.apache.kafka.common.KafkaException

/**
 * checkBrokerAvailable
 *   check the available of kafka broker. return fail if the active controller id is not included in the brokerIds
 */
object checkBrokerAvailable extends Logging {
	val ARG_COUNT = 4

	var kafkaZkClient: KafkaZkClient = null
	var exitCode: Int = 0

	def main(args: Array[String]): Unit = {

		// Exactly four arguments are needed, and the fourth is parsed as the secure-ACL flag.
		if (args.length != ARG_COUNT) {
			logger.error(msgWithLogIdent("USAGE: java [options] checkBrokerAvailable " +
					"zookeeper_connect zookeeper_session_timeout zookeeper_connection_timeout"))
			System.exit(1)
		}

		try {
			val zkConnect = args(0)
			val zkSessionTimeoutMs = args(1).toInt
			val zkConnectionTimeoutMs = args(2).toInt
			val zkEnableSecureAcls = args(3).toBoolean

			kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)
			val brokerIds = kafkaZkClient.getSortedBrokerList
			if (brokerIds.isEmpty) {
				throw new KafkaException("No broker exists.")
			}

			// With no controller registered, the id becomes -1, which fails the membership check
			// below unless -1 is listed.
			val controllerId = kafkaZkClient.getControllerId.getOrElse(-1)
			logger.info(msgWithLogIdent("Checking controllerId is " + controllerId + ", brokerIds is " + brokerIds.toString))
			if (!brokerIds.contains(controllerId)) {
				logger.error(msgWithLogIdent("The controller id is not in broker id list."))
				exitCode = 1
			}
		} catch {
			case e: Throwable =>
				logger.error(msgWithLogIdent("Kafka service available check failed."), e)
				exitCode = 1
		} finally {
			if (kafkaZkClient != null) kafkaZkClient.close()
			// This exit runs after the client is closed, so a bad number, an empty broker list or
			// a ZooKeeper error still ends with status 1.
			System.exit(exitCode)
		}
	}
}
