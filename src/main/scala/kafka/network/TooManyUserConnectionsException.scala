package kafka.network

import org.apache.kafka.common.KafkaException

/*
 * Thrown when a user tries to connect and he has exceeded max allowed connection
 */
class TooManyUserConnectionsException(val user: String, val count: Int) extends KafkaException("Too many connections from %s (maximum = %d)".format(user, count))
