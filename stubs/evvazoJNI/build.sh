#!/bin/sh
# Builds the stand-in for the maker's native library evvazoJNI (the sources beside this file)
# against Debian's OpenCV 4. Arguments: java home, output folder, classes folder.
set -e
src=$(dirname "$0")
mkdir -p "$2"
if [ ! -f "$2/libevvazoJNI.so" ] || [ -n "$(find "$src" "$2/include" -newer "$2/libevvazoJNI.so" -type f)" ]; then
  g++ -shared -fPIC -O2 -std=c++17 -I"$1/include" -I"$1/include/linux" -I/usr/include/opencv4 -I"$2/include" \
    "$src"/*.cpp -o "$2/libevvazoJNI.so" \
    -lopencv_objdetect -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
fi
# the face classifier, which FaceDetection looks for beside its class
mkdir -p "$3/com/veldario/ips/featureDetection"
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml "$3/com/veldario/ips/featureDetection/haarCascadeFaceDetection.txt"
