[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/stream.wav
Title1=Mivorio live
Length1=-1
Version=2
