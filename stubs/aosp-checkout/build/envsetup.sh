# Stand-in for a platform checkout's build/envsetup.sh (the checkout's build is a host program that
# cannot be had). Sourced by bash from the checkout's top; defines lunch and m.
# lunch <product>[-<release>]-<variant> sets the target; m runs build/soong/standin_m.py, which reads the
# checkout's Android.bp files and writes the outputs a sync reads (module-info.json and the Soong graph).

export ANDROID_BUILD_TOP="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"

lunch() {
  local target="$1"
  if [ -z "$target" ]; then
    echo "lunch: no target given: lunch <product>-<release>-<variant>" >&2
    return 1
  fi
  local product="${target%%-*}"
  local variant="${target##*-}"
  local release=""
  case "$target" in
    *-*-*) release="${target#*-}"; release="${release%-*}" ;;
  esac
  case "$variant" in
    user|userdebug|eng) ;;
    *) echo "lunch: invalid variant '$variant' in '$target'" >&2; return 1 ;;
  esac
  if [ -z "$product" ] || [ "$product" = "$target" ] || ! [[ "$product" =~ ^[a-z0-9_]+$ ]]; then
    echo "lunch: invalid product in '$target'" >&2
    return 1
  fi
  export TARGET_PRODUCT="$product"
  export TARGET_BUILD_VARIANT="$variant"
  export TARGET_RELEASE="$release"
  export OUT_DIR="$ANDROID_BUILD_TOP/out"
  export ANDROID_PRODUCT_OUT="$ANDROID_BUILD_TOP/out/target/product/$product"
  # The host tools (adb) are on the PATH once a target is chosen.
  case ":$PATH:" in *":$ANDROID_BUILD_TOP/build/soong/bin:"*) ;; *) export PATH="$ANDROID_BUILD_TOP/build/soong/bin:$PATH" ;; esac
  echo "TARGET_PRODUCT=$TARGET_PRODUCT"
  echo "TARGET_RELEASE=$TARGET_RELEASE"
  echo "TARGET_BUILD_VARIANT=$TARGET_BUILD_VARIANT"
  echo "OUT_DIR=$OUT_DIR"
}

m() {
  if [ -z "$TARGET_PRODUCT" ]; then
    echo "m: no target product: run lunch first" >&2
    return 1
  fi
  python3 "$ANDROID_BUILD_TOP/build/soong/standin_m.py" "$@"
}

# atest <module>[:<class>[#<method>[,<method>...]]] [--host | --serial=<serial> | -s <serial>] [flags...]
# runs build/soong/standin_atest.py: builds the test module with m and runs its host tests, reporting in atest's form.
atest() {
  if [ -z "$TARGET_PRODUCT" ]; then
    echo "atest: no target product: run lunch first" >&2
    return 1
  fi
  python3 "$ANDROID_BUILD_TOP/build/soong/standin_atest.py" "$@"
}
