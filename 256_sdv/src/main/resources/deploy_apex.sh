# Builds an APEX module in the checkout and installs it on a device.
# Arguments: <apex name> <device serial> <lunch target> [build flags...]
set -euo pipefail
apex="$1"; serial="$2"; target="$3"; shift 3
source build/envsetup.sh
lunch "$target"
m "$apex" "$@"
apex_file="$(find "$ANDROID_PRODUCT_OUT" -name "$apex.apex" -o -name "$apex.capex" | head -n 1)"
if [[ -z "$apex_file" ]]; then
  echo "No APEX file for $apex under $ANDROID_PRODUCT_OUT" >&2
  exit 1
fi
adb -s "$serial" install "$apex_file"
adb -s "$serial" reboot
