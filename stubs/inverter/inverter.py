#!/usr/bin/env python3
"""Stand-in for the Wi-Fi inverter logger (a device, not rebuilt): answers discovery broadcasts on
UDP 48899 and value requests on TCP 8899 as the app expects, from the readings in inverter.conf."""
import os, socket, struct, threading, time

conf = {}
for line in open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "inverter.conf")):
    if "=" in line and not line.startswith("#"):
        key, value = line.strip().split("=", 1)
        conf[key] = value

SERIAL = int(conf["SERIAL"])
DISCOVERY = b"WIFIKIT-214028-READ"
energy_today = float(conf["ENERGY_TODAY"])
energy_total = float(conf["ENERGY_TOTAL"])
last_request = time.time()
lock = threading.Lock()


def discovery():
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind(("", 48899))
    answer = ",".join((conf["DEVICE_IP"], conf["MAC"], conf["SERIAL"])).encode()
    while True:
        message, (ip, _) = udp.recvfrom(1024)
        if message.strip() == DISCOVERY:
            udp.sendto(answer, (ip, 48899))


def valid_request(frame):
    serial = struct.pack("<I", SERIAL)
    return (len(frame) == 16 and frame[0] == 0x68 and frame[15] == 0x16
            and frame[4:8] == serial and frame[8:12] == serial
            and frame[14] == sum(frame[1:14]) & 0xFF)


def reply():
    """The value frame: 0x68, the control byte 0x81 at 12, the fields big-endian from 15 on."""
    global energy_today, energy_total, last_request
    u_out, i_out = float(conf["OUTPUT_VOLTAGE"]), float(conf["OUTPUT_CURRENT"])
    power = round(u_out * i_out)
    with lock:
        now = time.time()
        energy_today += power * (now - last_request) / 3600000
        energy_total += power * (now - last_request) / 3600000
        last_request = now
        today, total = energy_today, energy_total
    tenths = lambda key: round(float(conf[key]) * 10)
    frame = bytearray([0x68, 0x00, 0x41, 0xB0]) + struct.pack("<II", SERIAL, SERIAL)
    frame += bytes([0x81, 0x01, 0x01]) + conf["INVERTER_ID"].encode()[:16].ljust(16)
    frame += struct.pack(">hHHHHHHHHHHHH", tenths("TEMPERATURE"), tenths("INPUT_VOLTAGE"), 0, 0,
                         tenths("INPUT_CURRENT"), 0, 0, round(i_out * 10), 0, 0, round(u_out * 10), 0, 0)
    frame += struct.pack(">HHHH", round(float(conf["FREQUENCY"]) * 100), power, 0, 0)
    frame += bytes(4) + struct.pack(">HI", round(today * 100), round(total * 10))
    frame[1] = len(frame) - 12
    return bytes(frame + bytes([sum(frame[1:]) & 0xFF, 0x16]))


def serve(connection):
    with connection:
        frame = connection.recv(1024)
        while frame:
            if valid_request(frame):
                connection.sendall(reply())
            frame = connection.recv(1024)


threading.Thread(target=discovery, daemon=True).start()
tcp = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
tcp.bind(("", 8899))
tcp.listen()
print("stand-in inverter", SERIAL, "listening", flush=True)
while True:
    threading.Thread(target=serve, args=(tcp.accept()[0],), daemon=True).start()
