package kafka.om

import kafka.utils.Logging
import kafka.zk.KafkaZkClient

/**
 * checkBrokerInstanceHealth
 *   check that the given broker id is registered in zookeeper
 */
object checkBrokerInstanceHealth extends Logging {
	var kafkaZkClient: KafkaZkClient =  null
	/**
	 * Seven arguments: ZooKeeper connect, session and connection timeouts in ms, secure-ACL flag,
	 * broker id, IP mode and JMX URL.
	 */
	val ARG_COUNT: Int = 7
	var exitCode: Int = 0

	def main(args: Array[String]): Unit = {

		if (args.length != ARG_COUNT) {
			logger.error(msgWithLogIdent("ERROR: args count is invalid."))
			System.exit(1)
		}

		try {

			// parse the arguments
			val zkConnect = args(0)
			val zkSessionTimeoutMs = args(1).toInt
			val zkConnectionTimeoutMs = args(2).toInt
			val zkEnableSecureAcls = args(3).toBoolean
			val brokerInstanceId = args(4).toInt
			val ipMode = args(5)
			val rawJmxUrl = args(6)
			// format the jmx url according to the ip mode; the result is not used
			OmUtil.formatJmxUrl(rawJmxUrl, ipMode)

			// create the zookeeper client
			kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)

			// check the broker id path exists or not
			val brokerIds = kafkaZkClient.getSortedBrokerList
			logger.info(msgWithLogIdent("Checking broker id %s in zk.".format(brokerInstanceId)))
			if (brokerIds.contains(brokerInstanceId)) {
				logger.info(msgWithLogIdent("Checked broker id path success."))
			} else {
				// A missing broker only warns; the exit code stays 0, and only an exception makes
				// it 1.
				logger.warn(msgWithLogIdent("The broker id path is not Exists."))
			}

		} catch {
			case e: Throwable => logger.error(msgWithLogIdent("Fail to check Broker instance Health"), e); exitCode = 1
		} finally {
			// Close before exiting, since System.exit never returns and would skip it.
			if (kafkaZkClient != null) kafkaZkClient.close()
			System.exit(exitCode)
		}

	}

}
