-- MariaDB schema of the gateway's database `sms` (loaded by scripts/test).

-- Status reports stored by the platform, pushed to the SP and then deleted.
-- arrive_time is a yyyyMMddHHmmss string; sn is the 16-hex-digit message id.
CREATE TABLE IF NOT EXISTS sms_socket_arrive (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    spId        VARCHAR(32),
    type        VARCHAR(8),
    stat        VARCHAR(32),
    mdn         VARCHAR(32),
    sn          VARCHAR(64),
    callmdn     VARCHAR(32),
    crc         VARCHAR(64),
    taskId      VARCHAR(64),
    arrive_time VARCHAR(14),
    INDEX idx_arrive_spid (spId)
) DEFAULT CHARSET = utf8mb4;

-- Caller numbers used per SP and mobile number; the newest by time wins
-- when a reply's caller number is rewritten.
CREATE TABLE IF NOT EXISTS sms_socket_task_sn (
    id      BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    spid    VARCHAR(32),
    mdn     VARCHAR(32),
    callmdn VARCHAR(32),
    time    VARCHAR(14),
    INDEX idx_task_sn_spid_mdn (spid, mdn)
) DEFAULT CHARSET = utf8mb4;
