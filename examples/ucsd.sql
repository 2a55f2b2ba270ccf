-- Raw signal packets decoded into samples, filtered per source, then encoded as detections.
CREATE ALIAS UDX FOR 'host.UdxHost.udx';

CREATE TABLE packets (ts TIMESTAMP, header VARCHAR, body VARBINARY);
INSERT INTO packets VALUES
  (TIMESTAMP '1970-01-01 00:01:40', '{pktid=1, time=100.0, samprate=40, name=MS34_101_BHE/DEC}', STRINGTOUTF8('(10, -3, 7)')),
  (TIMESTAMP '1970-01-01 00:01:41', '{pktid=2, time=101.5, samprate=2, net=AZ, sta=PFO, chan=BHZ, format=DEC}', STRINGTOUTF8('4,5')),
  -- the body does not parse: a warning, and no rows for this packet
  (TIMESTAMP '1970-01-01 00:01:42', '{pktid=3, time=102.0, samprate=40, srcname=MS34_101_BHN/DEC}', STRINGTOUTF8('1, x, 3'));

CREATE TABLE samples (pktid INT, sourcename VARCHAR, t BIGINT, rawSignal INT);
CALL UDX('com.talvevel.cust.ucsd.RawSignalDecoder.decodeDecimal', 'SELECT ts, header, body FROM packets ORDER BY ts', 'samples');
SELECT * FROM samples;

CREATE TABLE filtered (rowtime TIMESTAMP, pktid INT, sourcename VARCHAR, t BIGINT, rawSignal DOUBLE,
  filteredSignal DOUBLE, threshOn DOUBLE, threshOff DOUBLE);
CALL UDX('com.talvevel.cust.ucsd.FilterEngine.invoke',
  'SELECT DATEADD(MILLISECOND, t, TIMESTAMP ''1970-01-01 00:00:00'') AS ROWTIME, pktid, sourcename, t, rawSignal FROM samples ORDER BY t',
  'filtered');
SELECT * FROM filtered;

CREATE TABLE detections (rowtime TIMESTAMP, sourcename VARCHAR, detection VARCHAR);
CALL UDX('com.talvevel.cust.ucsd.DetectionEncoder.encode', 'SELECT * FROM filtered ORDER BY rowtime', 'detections');
SELECT * FROM detections;
