namespace java com.galbeno.monster.thrift

exception InvalidOperation {
  1: string why
}

service Connection {
  i64 connect(1: string username, 2: string password) throws (1: InvalidOperation io),
  i64 command(1: i64 connection, 2: string database, 3: string collection, 4: string command, 5: bool remoteView) throws (1: InvalidOperation io),
  binary cursorNext(1: i64 connection, 2: i64 cursor, 3: i32 count) throws (1: InvalidOperation io),
  void closeCursor(1: i64 connection, 2: i64 cursor) throws (1: InvalidOperation io),
  void closeConnection(1: i64 connection) throws (1: InvalidOperation io)
}
